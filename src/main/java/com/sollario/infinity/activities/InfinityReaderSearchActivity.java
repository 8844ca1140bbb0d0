package com.sollario.infinity.activities;

import android.os.Bundle;

import com.sollario.infinity.R;
import com.sollario.infinity.reader.fragments.InfinitySearchFragment;

/**
 * Search in an edition or the archive: hosts InfinitySearchFragment with the intent extras
 * (eGuid, query, foregroundColor, omnitureParams) as its arguments.
 */
public class InfinityReaderSearchActivity extends BasicActivity
{
	@Override
	protected int getLayout()
	{
		return R.layout.activity_fragmentholder;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			if (savedInstanceState == null && application != null)
			{
				InfinitySearchFragment fragment = new InfinitySearchFragment();
				fragment.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(R.id.fragmentHolder_container, fragment).commit();
			}
		}
		catch (Exception e) { e.printStackTrace(); }
	}
}
