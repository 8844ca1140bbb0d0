package com.sollario.infinity.activities;

import android.content.pm.ActivityInfo;

/**
 * A template screen that follows the device orientation on every device.
 */
public class InfinityRotatableActivity extends InfinityActivity
{
	/**
	 * This replaces the base class's lock: UNSPECIFIED leaves the orientation to the system.
	 */
	@Override
	protected void setRotationLock()
	{
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
