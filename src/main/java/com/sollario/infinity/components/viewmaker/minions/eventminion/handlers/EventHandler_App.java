/*
 * Handles app-level events that arrive through the event minion: clearing cached feeds and
 * downloaded editions, picking an automatic cache interval, and relaunching the main activity. The
 * dialog methods show an AlertDialog whose listeners either act or hand the event on with
 * popEventBubble, so declining or cancelling still lets the bubble continue. clearCache uses the
 * download handler reached through mEventMinion.mDispatcher to delete each edition before the pdfs
 * folder is removed. The interval dialog shares mSelectedPeriod between its row taps and its OK
 * button.
 */
package com.sollario.infinity.components.viewmaker.minions.eventminion.handlers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.utils.StaticUtils;

import java.io.File;

public class EventHandler_App extends EventHandler_Basic
{
	/**
	 * List positions that a single-choice tap passes as `which`, rows 0 to 3; being non-negative,
	 * they cannot collide with DialogInterface.BUTTON_POSITIVE (-1) in the same switch.
	 */
	private final int RB_3_DAYS = 0;
	private final int RB_7_DAYS = 1;
	private final int RB_30_DAYS = 2;
	private final int RB_NO_DAYS = 3;
	
	/**
	 * Day counts stored under "CacheInterval"; 0 is saved for the fourth row and is also the
	 * default when nothing has been saved.
	 */
	private final int PERIOD_3_DAYS = 3;
	private final int PERIOD_7_DAYS = 7;
	private final int PERIOD_30_DAYS = 30;
	private final int PERIOD_NO_DAYS = 0;
	
	/**
	 * Holds a period in days, not a list index; the positive button saves it as is, so before any
	 * row is tapped this is the saved period that the preselected row shows.
	 */
	private int mSelectedPeriod = PERIOD_NO_DAYS;

	public EventHandler_App(EventMinion eventMinion) 
	{
		super(eventMinion);
	}
	
	public void confirmClearCache()
	{
		try
		{		
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
			{
			    @Override
			    public void onClick(DialogInterface dialog, int which) 
			    {
			        // The positive branch does not pop here, because clearCache pops the bubble
			        // itself after it finishes.
			        switch (which)
			        {
				        case DialogInterface.BUTTON_POSITIVE:
				        	clearCache(mActivity);
				            break;
				
				        case DialogInterface.BUTTON_NEGATIVE:
				        	popEventBubble();
				            break;
			        }
			    }
			};
	
	    	String title = mApplication.getString(R.string.dialogs_clearCache_title);
	    	String message = mApplication.getString(R.string.dialogs_clearCache_message);
	    	String yes = mApplication.getString(R.string.str_yes);
	    	String no = mApplication.getString(R.string.str_no);
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	    	builder.setTitle(title)
	    	       .setMessage(message)
	    	       .setPositiveButton(yes, dialogClickListener)
	    	       .setNegativeButton(no, dialogClickListener);
	    	
	    	// Back press or an outside tap cancels rather than choosing a button, so the event is
	    	// popped here too and is not left waiting.
	    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
	    	{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					popEventBubble();
				}
			});
	    	
	    	builder.show();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Removes the feeds folder, then deletes each edition under pdfs/<publication>/<edition>
	 * through the download handler, removes the pdfs folder, clears the "timestampsFile"
	 * preferences, and finally pops the event bubble.
	 */
	protected void clearCache(Context context)
    {
		try
		{
			String fileDir = context.getFilesDir().getAbsolutePath().toString() + "/feeds";
			File targetDir = new File (fileDir);
			
			if(targetDir != null && targetDir.exists())
			{
				StaticUtils.deleteRecursive(targetDir);
			}
			
			fileDir = context.getFilesDir().getAbsolutePath().toString() + "/pdfs";
			targetDir = new File (fileDir);
			
			if(targetDir != null && targetDir.exists() && targetDir.isDirectory())
			{
				// Given pdfs/A/1 and pdfs/A/2, this calls deleteEdition("A", "1") and
				// deleteEdition("A", "2") before the whole tree is removed.
				String[] publications = targetDir.list();
				
				if(publications != null && publications.length > 0)
				{
					for(String publication : publications)
					{
						File publicationDir = new File(fileDir + "/" + publication);
						if(publicationDir != null && publicationDir.exists() && publicationDir.isDirectory())
						{
							String[] editions = publicationDir.list();
							
							if(editions != null && editions.length > 0)
							{
								for(String edition : editions)
								{
									mEventMinion.mDispatcher.mHandlerDownload.deleteEdition(publication, edition);
								}
							}
						}
					}
					
					// This runs only when pdfs has at least one entry, so an empty pdfs folder is
					// left in place.
					StaticUtils.deleteRecursive(targetDir);
				}
			}
			
			// Every key in this preferences file is removed; commit writes synchronously, so the
			// clear is stored before the bubble pops.
			SharedPreferences timestampLog = context.getSharedPreferences ("timestampsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = timestampLog.edit ();
    		e.clear();
    		e.commit();
			
			popEventBubble();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void openCacheSettingsDialog()
	{
		try
		{	
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() 
			{
			    @Override
			    public void onClick(DialogInterface dialog, int which) 
			    {
			        switch (which)
			        {
				        case DialogInterface.BUTTON_POSITIVE:
				        	
				        	// The chosen period and the current time are written in one commit, so
				        	// "CacheInterval" and "CacheTimeStamp" are saved together.
				        	SharedPreferences options = mActivity.getSharedPreferences("CacheOptions", Context.MODE_PRIVATE);
				        	options
				        		.edit()
				        		.putInt("CacheInterval", mSelectedPeriod)
				        		.putLong("CacheTimeStamp", System.currentTimeMillis())
				        		.commit();
				            break;
				
				        case RB_3_DAYS:
				        	mSelectedPeriod = PERIOD_3_DAYS;
				        	break;
				        	
				        case RB_7_DAYS:
				        	mSelectedPeriod = PERIOD_7_DAYS;
				        	break;
				        	
				        case RB_30_DAYS:
				        	mSelectedPeriod = PERIOD_30_DAYS;
				        	break;
				        	
				        case RB_NO_DAYS:
				        	mSelectedPeriod = PERIOD_NO_DAYS;
				        	break;
			        }
			    }
			};
	
	    	String title = mApplication.getString(R.string.dialogs_cacheOptionsTitle);
	    	String[] options = mActivity.getResources().getStringArray(R.array.dialogs_clearCacheOptions);
	    	SharedPreferences cacheOptions = mActivity.getSharedPreferences("CacheOptions", Context.MODE_PRIVATE);
	    	int selected;
	    	
	    	//determine which should be preselected, based on saved value of clear cache interval;
	    	//OK without a tap keeps that value
	    	mSelectedPeriod = cacheOptions.getInt("CacheInterval", PERIOD_NO_DAYS);
	    	// Maps the saved days back to a row. A saved 7 preselects row 1; an unknown value such
	    	// as 14 preselects the last row, yet mSelectedPeriod keeps 14, so OK without a tap
	    	// saves 14 again.
	    	switch(mSelectedPeriod)
	    	{
	    		case PERIOD_3_DAYS:
	    			selected = RB_3_DAYS;
	    			break;
	    			
	    		case PERIOD_7_DAYS:
	    			selected = RB_7_DAYS;
	    			break;
	    			
	    		case PERIOD_30_DAYS:
	    			selected = RB_30_DAYS;
	    			break;
	    			
	    		case PERIOD_NO_DAYS:
	    		default:
	    			selected = RB_NO_DAYS;
	    			break;
	    	}
	    	
	    	final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	    	builder.setTitle(title)
	    	       .setSingleChoiceItems(options, selected, dialogClickListener)
	    	       .setPositiveButton("OK", dialogClickListener)
	    	       .setOnCancelListener(new DialogInterface.OnCancelListener()
	    	       {
	    	    	    @Override
	    	    	    public void onCancel(DialogInterface dialog)
	    	    	    {
	    	    	    	popEventBubble();
	    	    	    }
	    	       })
	    	       .show();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void launchApp()
	{
		try
		{
			// CLEAR_TASK together with NEW_TASK clears the current task, so the main activity
			// starts as its new root; the finish call then closes this activity.
			Intent intent = new Intent(mActivity, InfinityApplication.getMainActivity());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
            startActivity(intent);
            mActivity.finish();
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	public void resetZone()
	{
		try
		{
			// launchApp runs only after resetZone returns; if resetZone throws, the catch below
			// skips the relaunch.
			mApplication.resetZone();
			launchApp();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
}
