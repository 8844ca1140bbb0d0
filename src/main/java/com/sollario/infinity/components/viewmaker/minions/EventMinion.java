package com.sollario.infinity.components.viewmaker.minions;

import android.view.View;

import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.components.viewmaker.minions.eventminion.EventDispatcher;

import java.util.LinkedList;

/**
 * Runs a view's events for a trigger one after another through the dispatcher. A view without
 * events for the trigger passes it up to its parent views. Each action pops the event bubble when
 * it is done, which runs the next event; pops while one is already pending count once.
 */
public class EventMinion
{
	public ViewMaker viewMaker;
	public EventDispatcher mDispatcher;
	protected LinkedList<Object[]> queue = new LinkedList<Object[]>();
	protected boolean popPending;
	protected int chain;

	public EventMinion(ViewMaker viewMaker)
	{
		this.viewMaker = viewMaker;
		mDispatcher = new EventDispatcher(this);
	}

	public void doEvents(View v, String trigger)
	{
		// A new trigger discards any events still queued from the previous chain.
		queue.clear();
		// Walks up from the view. The first ancestor with events for the trigger supplies the
		// whole queue, in declared order.
		for (View cur = v; cur != null && queue.isEmpty(); cur = cur.getParent() instanceof View ? (View) cur.getParent() : null)
		{
			ViewConfiguration c = viewMaker.configs.get(cur);
			if (c == null)
				continue;
			FeedContent item = viewMaker.items.get(cur);
			for (Event e : c.events)
				if (trigger.equals(e.trigger))
					queue.add(new Object[]{e, cur, item != null ? item : viewMaker.itemData});
		}
		// Incrementing chain voids any pop already posted for the old queue.
		chain++;
		popPending = false;
		popEventBubble();
	}

	public void popEventBubble()
	{
		if (popPending)
			return;
		popPending = true;
		final int current = chain;
		viewMaker.rootView.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Pops posted for an older chain, and pops after destroy, do nothing. An empty
				// queue ends the chain.
				if (current != chain || mDispatcher == null)
					return;
				popPending = false;
				Object[] next = queue.poll();
				if (next != null)
					mDispatcher.dispatch((Event) next[0], (View) next[1], (FeedContent) next[2]);
			}
		});
	}

	/** Lays the views out again after the orientation changed. */
	public void doRotation()
	{
		viewMaker.layoutViews();
	}

	public void destroy()
	{
		queue.clear();
		mDispatcher.destroy();
		mDispatcher = null;
	}
}
