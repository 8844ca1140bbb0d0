package com.sollario.infinity.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.InfinityApplication;

/** Base of the app's support fragments: holds the application and inflates getLayout(). */
public class BasicFragment extends Fragment
{
	/**
	 * If getInstance() is null at construction, onAttach takes the application from the context
	 * instead.
	 */
	public InfinityApplication application = InfinityApplication.getInstance();

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (application == null)
			application = (InfinityApplication) context.getApplicationContext();
	}

	/**
	 * Subclasses return a layout resource. 0 means onCreateView inflates nothing and returns null.
	 */
	protected int getLayout()
	{
		return 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return getLayout() == 0 ? null : inflater.inflate(getLayout(), container, false);
	}

	/** False when the fragment has handled Back itself. */
	public boolean canGoBack()
	{
		return true;
	}

	protected void trackCoreMetrics()
	{
	}
}
