/*
 * Base activity that sets up shared state, the analytics Config and the orientation lock before
 * the subclass layout is shown. It decides on each resume whether to restart the app from its main
 * activity. The decision compares the time stored at the last pause or check with
 * application.mRefreshTime. That value is either a delay with a unit suffix or an hour of the day
 * after a colon. A restart clears the task, starts the main activity and finishes this one; when
 * not forced, it waits for a network ping to finish first.
 */
package com.sollario.infinity.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.WindowManager;

import com.adobe.mobile.Config;
import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.readersdkv3.download.PS_Pingler;

import java.util.Calendar;
import java.util.Date;

public abstract class BasicActivity extends FragmentActivity 
{
	/**
	 * Preference key for a millisecond timestamp, kept in the prefs file named by
	 * PREFS_LAST_LAUNCH. It is written on every pause and every relaunch check.
	 */
	protected static final String PREFS_LAUNCH_TIME = "launchTime";
	protected static final String PREFS_LAST_LAUNCH = "launchTimeFile";
	
	public String omniture_pageName;
	
	protected InfinityApplication application;
	
	/**
	 * Layout resource that onCreate passes to setContentView.
	 */
	protected abstract int getLayout();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		try 
		{
			super.onCreate(savedInstanceState);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			application = InfinityApplication.getInstance();
			
			// Without the application instance nothing else can be set up, so the app is restarted
			// at once.
			if(application == null)
			{
				relaunchApp(true);
			}
			else
			{			
				application.enableOmnitureTracking = Boolean.parseBoolean(getString(R.string.bools_enableOmniture));
				
				if(application.enableOmnitureTracking)
				{
					Config.setContext(getApplicationContext());
			 		Config.setDebugLogging(false);
				}
		 		
				// Order matters here: the rotation lock and preContentSetup run before
				// setContentView. setupViews and the action bar setup run after it, and only while
				// isAppRunning is set.
				setRotationLock();
				
				preContentSetup();
				
				setContentView(getLayout());
				
				if(application.isAppRunning)
				{
					setupViews();
					
					if (getActionBar() != null) {
						getActionBar().setDisplayHomeAsUpEnabled(true);
						getActionBar().setHomeButtonEnabled(true);
						getActionBar().setDisplayShowTitleEnabled(false);
						getActionBar().setIcon(android.R.color.transparent); // Removes icon from actionbar
						getActionBar().setDisplayUseLogoEnabled(false);
					}
				}
			}
		}
	    catch(Exception e){
	        e.printStackTrace();
	    }
	    catch(Error err){
	    	err.printStackTrace();
	    }
	}
	
	protected void setRotationLock()
	{
		try
		{
			// Extra-large tablets are left unlocked. Other tablets get sensor portrait when the
			// build flag allows it, and everything else is fixed to portrait.
			if(!application.isXLargeTablet())
			{
				if(application.isTablet() && getResources().getBoolean(R.bool.buildFlag_allow_sensorPortrait))
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);	
				}
				else
				{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		}
	    catch(Exception e){
	        e.printStackTrace();
	    }
	    catch(Error err){
	    	err.printStackTrace();
	    }
	}
	
	protected void preContentSetup(){}
	protected void setupViews(){}
	
	@Override
	public void onResume() 
	{
		try 
		{
			super.onResume();
			
			if(application == null)
			{
				relaunchApp(true);
			}
			else
			{
				// Runs on every resume. A true result triggers the non-forced relaunch path.
				boolean relaunch = isRelaunchRequired();

				if(relaunch)
					relaunchApp(false);
				else
				{
					if(application.enableOmnitureTracking)
			 			Config.collectLifecycleData(this);
		 		}
			}
		}
	    catch(Exception e){
	        e.printStackTrace();
	    }
	    catch(Error err){
	    	err.printStackTrace();
	    }
	}
	
	protected void setKeyboardConfig()
	{
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	
	@Override
	protected void onPause() 
	{
		try 
		{
			if(application != null && application.enableOmnitureTracking)
		 		Config.pauseCollectingLifecycleData();
			
			// Saving on pause means the gap measured at the next resume starts when the activity
			// left the foreground.
			saveLaunchTime();
			super.onPause();
		}
		catch(Exception e){
	        e.printStackTrace();
	    }
	    catch(Error err){
	    	err.printStackTrace();
	    }
	}
	
	@Override
	protected void onDestroy() {
		try 
		{
			super.onDestroy();
		}
		catch(Exception e){
	        e.printStackTrace();
	    }
	    catch(Error err){
	    	err.printStackTrace();
	    }
	}
	
	/**
	 * When required is true, the restart happens immediately. Otherwise it happens only when a
	 * network is available and the ping of dns_root finishes. Offline, nothing happens, and a
	 * cancelled ping does nothing either.
	 */
	protected void relaunchApp(boolean required)
	{
		try
		{
			if(required)
			{
				doRelaunch();
			}
			else
			{
				if(application.isNetworkAvailable())
				{
					PS_Pingler pDownloader = new PS_Pingler();
					
					pDownloader.setCompletionListener(new PS_HttpRetriever.HttpRetrieverListener()
							{
								public void finished(String data) 
								{
									doRelaunch();
								}

								public void cancelled()
								{
								}
							});
					
					pDownloader.execute(getString(R.string.dns_root));
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	protected void doRelaunch()
	{
		Intent intent = new Intent(this, InfinityApplication.getMainActivity());
		// CLEAR_TASK together with NEW_TASK clears the current task, so the main activity starts
		// in a fresh one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		startActivity(intent);
		finish();
	}
	
	protected boolean isRelaunchRequired()
	{
		boolean relaunch = false;
		
		try
		{
			if(!isFinishing())
			{
				SharedPreferences prefs = getSharedPreferences(PREFS_LAST_LAUNCH, MODE_PRIVATE);
				long lastLaunch = prefs.getLong(PREFS_LAUNCH_TIME, 0);				
		        long currentTimeMillis = System.currentTimeMillis();
		        
		        // lastLaunch is read before this save, so the check uses the older time. The next
		        // check will then measure from this moment.
		        saveLaunchTime();
		        
		        String refreshTime = application.mRefreshTime;
				
				// A non-empty value containing ":" is an hour of the day. Any other non-empty
				// value is a count with a unit suffix. An empty value leads to a relaunch only
				// when fileLock is null.
				if(!TextUtils.isEmpty(refreshTime))
				{
					if(refreshTime.contains(":"))
					{
						// Passes the text after the first colon, so "x:6" gives "6".
						return isRelaunchRequiredByDate(currentTimeMillis, lastLaunch, refreshTime.split(":")[1]);
					}
					else
					{
						long refreshDelay = getRefreshDelay(refreshTime);
					
				        // For example, "30m" gives 1,800,000 ms, so a pause 31 minutes ago
				        // triggers a relaunch. A missing preference reads as 0, which makes the
				        // gap exceed any delay.
				        if((currentTimeMillis - lastLaunch) > refreshDelay)
				        	relaunch = true;
					}
				}
				else
				{
					if(application.fileLock == null)
					{
						relaunch = true;
					}
				}
			}
		}
		catch(Exception e){
	        e.printStackTrace();
	    }
		
		return relaunch;
	}
	
	protected boolean isRelaunchRequiredByDate(long currentTimeMillis, long lastLaunch, String refreshDate)
	{
		try
		{
			Calendar calNow = Calendar.getInstance();
		    Date now = new Date(currentTimeMillis);
		    calNow.setTime(now);
	        // Year and day of year combined so that a later calendar day always compares greater
	        int currentDay = calNow.get(Calendar.YEAR) * 1000 + calNow.get(Calendar.DAY_OF_YEAR);
	        
	        Calendar calThen = Calendar.getInstance();
	        Date lastLaunchDate = new Date(lastLaunch);
	        calThen.setTime(lastLaunchDate);
	        int lastLaunchDay = calThen.get(Calendar.YEAR) * 1000 + calThen.get(Calendar.DAY_OF_YEAR);
	        
	        // Non-numeric text throws here and is caught, so the method returns false.
	        long refreshAt = Long.parseLong(refreshDate);
	        
	        // A launch earlier today, before the refresh hour, does not count as today's refresh
	        if(currentDay > lastLaunchDay || calThen.get(Calendar.HOUR_OF_DAY) <= refreshAt)
	        {
	        	long hours = calNow.get(Calendar.HOUR_OF_DAY);
	        	
	        	// Take a refresh hour of 6. Last launched yesterday and now at 07:xx gives true.
	        	// Launched today at 05:xx and now at 07:xx also gives true. Launched today at
	        	// 07:xx and now at 08:xx gives false.
	        	if(hours > refreshAt)
	        	{
	        		return true;
	        	}
	        }
		}
		catch(Exception e){
	        e.printStackTrace();
	    }
		
		return false;
	}
	
	protected long getRefreshDelay(String refreshTime)
	{
		long refreshDelay = 0;
		
		try
		{
			// The last character is the unit and the rest is the count, so "30m" gives "m" and 30.
			String refreshType = refreshTime.substring(refreshTime.length() - 1);
			refreshTime = refreshTime.substring(0, refreshTime.length() - 1);
			int refreshCount = Integer.parseInt(refreshTime);
			
			// An unknown suffix or a parse failure leaves the delay at 0. Any positive gap then
			// triggers a relaunch.
			if(refreshType.equalsIgnoreCase("m"))
				refreshDelay = (refreshCount * DateUtils.MINUTE_IN_MILLIS);
			else if(refreshType.equalsIgnoreCase("h"))
				refreshDelay = (refreshCount * DateUtils.HOUR_IN_MILLIS);
			else if(refreshType.equalsIgnoreCase("d"))
				refreshDelay = (refreshCount * DateUtils.DAY_IN_MILLIS);
			else if(refreshType.equalsIgnoreCase("s"))
				refreshDelay = (refreshCount * DateUtils.SECOND_IN_MILLIS);
		}
		catch(Exception e){
	        e.printStackTrace();
	    }
	    catch(Error err){
	    	err.printStackTrace();
	    }
		
		return refreshDelay;
	}
	
	protected void saveLaunchTime()
	{
		try
		{
			SharedPreferences prefs = getSharedPreferences(PREFS_LAST_LAUNCH, MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(PREFS_LAUNCH_TIME, System.currentTimeMillis());
			// commit writes synchronously, so the time is stored before the next step runs.
			edit.commit();
		}
		catch(Exception e){
	        e.printStackTrace();
	    }
	    catch(Error err){
	    	err.printStackTrace();
	    }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) 
	{
		try 
		{
			super.onCreate(savedInstanceState, persistentState);
		}
		catch(Exception e){
	        e.printStackTrace();
	    }
	    catch(Error err){
	    	err.printStackTrace();
	    }
	}
}
