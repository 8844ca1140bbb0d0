package com.sollario.infinity.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.sollario.infinity.R;

/**
 * Hosts the fragment whose class is named in the extra "loadThisFragment"; the intent extras are its
 * arguments. The extra "allowRotation" lifts the orientation lock.
 */
public class FragmentHolderActivity extends BasicActivity
{
	@Override
	protected int getLayout()
	{
		return R.layout.activity_fragmentholder;
	}

	@Override
	protected void setRotationLock()
	{
		// Without the extra, the base orientation lock applies.
		if (!getIntent().getBooleanExtra("allowRotation", false))
			super.setRotationLock();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			// A recreated activity gets its fragment back from the fragment manager, so adding it
			// again would show two.
			if (savedInstanceState == null && application != null)
			{
				// A missing or wrong class name throws, and the catch below leaves the screen
				// empty. The class needs a public no-argument constructor.
				Fragment fragment = Fragment.instantiate(this, getFragmentName(), getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(R.id.fragmentHolder_container, fragment).commit();
			}
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	protected String getFragmentName()
	{
		return getIntent().getStringExtra("loadThisFragment");
	}
}
