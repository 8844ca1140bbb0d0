/*
 * Applies a view configuration's named states to built views. A state is looked up in the view's
 * layout for the current orientation, falling back to the other orientation. Each binding sets one
 * view property, with values filled from the view's feed item or from ViewMaker's itemData.
 * applyStateTree restyles a whole subtree, and changeState and updateProgressForView reach views
 * by tag under rootView.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.LayoutConfiguration;
import com.sollario.infinity.components.objectified.infinity.State;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;

import java.util.Map;

/** Applies template states (named sets of bindings) to built views. */
public class StateMinion
{
	protected ViewMaker viewMaker;

	public StateMinion(ViewMaker viewMaker)
	{
		this.viewMaker = viewMaker;
	}

	public static State getChosenState(ViewConfiguration configuration, String stateName, boolean isPortrait)
	{
		LayoutConfiguration l = configuration.getLayout(isPortrait);
		// When there is no layout for either orientation, there is no state at all.
		return l == null ? null : l.states.get(stateName);
	}

	/** The binding's value, or "" when the state lacks it. */
	public static String getNamedBinding(String name, State state)
	{
		String value = state == null ? null : state.bindings.get(name);
		return value == null ? "" : value;
	}

	/** Applies the named state to the view; false when the view has no such state. */
	public boolean applyState(View v, ViewConfiguration c, String stateName)
	{
		State state = getChosenState(c, stateName, viewMaker.isPortrait);
		if (state == null)
			return false;
		FeedContent item = viewMaker.items.get(v);
		if (item == null)
			item = viewMaker.itemData;
		for (Map.Entry<String, String> b : state.bindings.entrySet())
		{
			// With an item, the value goes through item.fill; without one it is used as written.
			String value = item == null ? b.getValue() : item.fill(b.getValue());
			// The try is per binding, so a bad value such as an unparsable colour or number only
			// skips that binding.
			try
			{
				switch (b.getKey())
				{
					// Only "false" hides the view, as GONE so it frees its space; any other value
					// shows it.
					case "visible": v.setVisibility("false".equals(value) ? View.GONE : View.VISIBLE); break;
					case "opacity": v.setAlpha(Float.parseFloat(value)); break;
					case "backgroundColor": v.setBackgroundColor(Color.parseColor(value)); break;
					case "enabled": v.setEnabled(!"false".equals(value)); break;
					case "text": if (v instanceof TextView) ((TextView) v).setText(value); break;
					case "hint": if (v instanceof EditText) ((EditText) v).setHint(value); break;
					case "textColor": if (v instanceof TextView) ((TextView) v).setTextColor(Color.parseColor(value)); break;
					// setTextSize(float) reads the number as scaled pixels.
					case "fontSize": if (v instanceof TextView) ((TextView) v).setTextSize(Float.parseFloat(value)); break;
					case "align":
						if (v instanceof TextView)
							((TextView) v).setGravity(Gravity.CENTER_VERTICAL | (value.equals("center") ? Gravity.CENTER_HORIZONTAL : value.equals("right") ? Gravity.RIGHT : Gravity.LEFT));
						break;
					case "url": if (v instanceof WebView) ((WebView) v).loadUrl(value); break;
					case "image":
						// Empty values are skipped; otherwise Volley's ImageLoader fetches the
						// image into the view, with no placeholder or error image (0).
						if (v instanceof ImageView && value.length() > 0)
							RequestQueueSingleton.getInstance().getImageLoader().get(value, ImageLoader.getImageListener((ImageView) v, 0, 0));
						break;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Returns true once the state exists, even if some bindings failed or matched no key.
		return true;
	}

	/** Applies the default state and then the named one to the view and everything inside it. */
	public void applyStateTree(View v, String stateName)
	{
		ViewConfiguration c = viewMaker.configs.get(v);
		if (c != null)
		{
			// The default state is applied first, so a named state only needs to list what differs
			// from it.
			applyState(v, c, "default");
			if (!stateName.equals("default"))
				applyState(v, c, stateName);
		}
		// Recurses through all children, including those without a configuration, such as a list's
		// inner RelativeLayout.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				applyStateTree(((ViewGroup) v).getChildAt(i), stateName);
	}

	public void changeState(String target, String stateName)
	{
		View v = viewMaker.rootView.findViewWithTag(target);
		// A null state name does nothing.
		if (v != null && stateName != null)
			applyStateTree(v, stateName);
	}

	public void updateProgressForView(String target, int progress)
	{
		View v = viewMaker.rootView.findViewWithTag(target);
		if (v instanceof ProgressBar)
			((ProgressBar) v).setProgress(progress);
		else if (v instanceof TextView)
			((TextView) v).setText(progress + "%");
	}
}
