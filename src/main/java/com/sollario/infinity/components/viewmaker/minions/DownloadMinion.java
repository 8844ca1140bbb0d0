/*
 * Tracks feed cells by edition guid and restyles them when the shared download manager reports
 * changes. ViewMaker registers each cell as loadFeed builds it. Listener callbacks are posted to
 * the UI thread, where they record the percent, apply the matching state through StateMinion and
 * set every progress bar inside the cells. States for newly registered or refreshed cells come
 * from the edition data source.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the feed cells of each edition in step with its download: state "downloading" with
 * progress, "downloaded" when complete, "default" after a delete or cancel.
 */
public class DownloadMinion
{
	public InfinityDownloadManager downloadManager;
	protected ViewMaker viewMaker;
	protected HashMap<String, ArrayList<View>> targets = new HashMap<String, ArrayList<View>>();
	/**
	 * Last percent reported for each guid; it is kept across rebuilds and preferred over the
	 * stored model.
	 */
	protected HashMap<String, Integer> progress = new HashMap<String, Integer>();
	protected Listeners.EditionChangeListener listener;

	public DownloadMinion(ViewMaker viewMaker)
	{
		this.viewMaker = viewMaker;
		downloadManager = InfinityApplication.getInstance().getDownloadManager();
		listener = new Listeners.EditionChangeListener()
		{
			public void downloadStarted(String guid) { post("downloading", guid, 0); }
			public void downloadFinished(String guid) { post("downloaded", guid, 100); }
			public void deleteEdition(String guid) { post("default", guid, 0); }
			// A null state means only the progress bars change.
			public void progressUpdate(String guid, int p) { post(null, guid, p); }
			public void deletePage(String guid) { }
			public void cancelDownload(String guid) { post("default", guid, 0); }
			public void pauseDownload(String guid) { }
			public void resumeDownload(String guid) { }
		};
		// The listener is removed again in destroy.
		downloadManager.downloadChangeListeners.add(listener);
	}

	protected void post(final String state, final String guid, final int percent)
	{
		// View.post runs the update on the UI thread, where views may be changed.
		viewMaker.rootView.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The percent is recorded even when no cells are registered, so a cell
					// registered later starts from it.
					progress.put(guid, percent);
					if (state != null)
						changeState(state, guid);
					ArrayList<View> cells = targets.get(guid);
					for (int i = 0; cells != null && i < cells.size(); i++)
						setProgress(cells.get(i), percent);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	protected void setProgress(View v, int percent)
	{
		// Recurses through groups so that every ProgressBar in a cell gets the percent.
		if (v instanceof ProgressBar)
			((ProgressBar) v).setProgress(percent);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				setProgress(((ViewGroup) v).getChildAt(i), percent);
	}

	/** Binds a feed cell to an edition and shows the edition's current download state. */
	public void register(String editionGuid, View cell)
	{
		if (editionGuid.isEmpty())
			return;
		ArrayList<View> cells = targets.get(editionGuid);
		if (cells == null)
			targets.put(editionGuid, cells = new ArrayList<View>());
		cells.add(cell);
		String state = currentState(editionGuid);
		// Build already applied the default state, so only other states need the tree pass.
		if (!state.equals("default"))
			viewMaker.stateMinion.applyStateTree(cell, state);
		setProgress(cell, getDownloadProgress(editionGuid));
	}

	protected String currentState(String editionGuid)
	{
		PS_EditionModel model = downloadManager.getEditionDataSource().getEdition(editionGuid);
		// download_state 4 maps to "downloaded" and any other stored model counts as
		// "downloading"; no model means "default".
		return model == null ? "default" : model.download_state == 4 ? "downloaded" : "downloading";
	}

	public void refresh()
	{
		for (String guid : targets.keySet())
			changeState(currentState(guid), guid);
	}

	public boolean isDownloadedTarget(String editionGuid)
	{
		return currentState(editionGuid).equals("downloaded");
	}

	public void changeState(String state, String editionGuid)
	{
		ArrayList<View> cells = targets.get(editionGuid);
		for (int i = 0; cells != null && i < cells.size(); i++)
			viewMaker.stateMinion.applyStateTree(cells.get(i), state);
	}

	public int getDownloadProgress(String editionGuid)
	{
		Integer p = progress.get(editionGuid);
		if (p != null)
			return p;
		PS_EditionModel model = downloadManager.getEditionDataSource().getEdition(editionGuid);
		return model == null ? 0 : model.download_state == 4 ? 100 : model.download_progress;
	}

	public void clear()
	{
		// Only the cell bindings are dropped, and recorded progress survives.
		targets.clear();
	}

	public void destroy()
	{
		clear();
		downloadManager.downloadChangeListeners.remove(listener);
	}
}
