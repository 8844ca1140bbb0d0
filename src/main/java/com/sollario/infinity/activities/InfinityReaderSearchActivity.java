package com.sollario.infinity.activities;

import com.sollario.infinity.reader.fragments.InfinitySearchFragment;

/**
 * Search in an edition or the archive: hosts InfinitySearchFragment with the intent extras
 * (eGuid, query, foregroundColor, omnitureParams) as its arguments.
 */
public class InfinityReaderSearchActivity extends FragmentHolderActivity
{
	/**
	 * Full class name of the hosted fragment; per the class comment, the intent extras become its
	 * arguments.
	 */
	@Override
	protected String getFragmentName()
	{
		return InfinitySearchFragment.class.getName();
	}
}
