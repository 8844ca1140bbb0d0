package com.sollario.infinity.activities;

import android.view.WindowManager;

/**
 * The tablet popup: the template is shown over the dimmed previous screen; a tap outside closes it.
 */
public class LightBoxActivity extends InfinityActivity
{
	@Override
	protected void preContentSetup()
	{
		try
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			getWindow().setDimAmount(0.6f);
			setFinishOnTouchOutside(true);
		}
		catch (Exception e) { e.printStackTrace(); }
	}
}
