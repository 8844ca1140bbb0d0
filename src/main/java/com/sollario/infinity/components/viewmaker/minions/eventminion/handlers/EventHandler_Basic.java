package com.sollario.infinity.components.viewmaker.minions.eventminion.handlers;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.utils.StaticUtils;

/**
 * Base for event handlers; caches the minion, view maker, application and activity taken from the
 * view maker's fragment.
 */
public class EventHandler_Basic
{
	protected static final String TAG = "EventMinion";
	
	public EventMinion mEventMinion;
	protected ViewMaker mViewMaker;
	protected InfinityApplication mApplication;
	protected FragmentActivity mActivity;
	
	public EventHandler_Basic(EventMinion eventMinion)
	{
		mEventMinion = eventMinion;
		mViewMaker = mEventMinion.viewMaker;
		mApplication = mEventMinion.viewMaker.fragment.application;
		// Taken once at construction; null if the fragment is not attached to an activity at that
		// moment.
		mActivity = mEventMinion.viewMaker.fragment.getActivity();
		
	}
	
	//pass the event up to the event minion to continue bubbling
	protected void popEventBubble()
	{
		mEventMinion.popEventBubble();
	}
	
	//redirect to viewMaker's fragment startActivity
	protected void startActivity(Intent i)
	{
		try
		{
			mViewMaker.fragment.startActivity(i);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	protected void startActivityForResult(Intent i, int code)
	{
		try
		{
			mViewMaker.fragment.startActivityForResult(i, code);				
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Opens a popup view URL in a new activity, filling zero sizes on small devices and always
	 * requesting fonts.
	 */
	public void openPopupView(String popupViewUrl)
	{
		try 
		{
			boolean sizeCondition = mApplication.isTablet();
			
			//check if build is set to treat 7" tablets as phones, use xlarge logical match instead
			if (mActivity.getResources().getBoolean(R.bool.buildFlag_treat7InchSubsWindowAsPhone))
				sizeCondition = mApplication.isXLargeTablet();
			
			if(!sizeCondition)
			{
				//phone only, replace zero width/height with the screen size
				if (popupViewUrl.contains("width=0") || popupViewUrl.contains("height=0"))
				{
					int screenHeight;
					int screenWidth;
					
					int[] screenSize = StaticUtils.getScreenSize(mActivity);
					double screenDensity = StaticUtils.getScreenDensityScale(mActivity);
					
					// In landscape the two screen size values are swapped, so width and height
					// follow the current orientation.
					if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
					{
					  screenHeight = screenSize[1];
					  screenWidth = screenSize[0];
					} 
					else 
					{
					  screenHeight = screenSize[0];
					  screenWidth = screenSize[1];
					}
					
					//create the strings to override parameters
					String height = Integer.toString((int)(screenHeight / screenDensity));
					String width =  Integer.toString((int)(screenWidth / screenDensity));
					
					// Only a value of exactly 0 is replaced; a parameter such as width=05 is kept.
					popupViewUrl = popupViewUrl.replaceAll("width=0(?![0-9])", "width=" + width );						
					popupViewUrl = popupViewUrl.replaceAll("height=0(?![0-9])", "height=" + height);
				}
			}
			
			//append font download flag
			if (!popupViewUrl.contains("fonts=true"))
				popupViewUrl += "&fonts=true";
			
			Intent intent;
			
			//open in LightBoxActivity for tablets
			if (mApplication.isTablet())
			{
				//add boolean flag for lightbox activity
				intent = new Intent(mActivity, LightBoxActivity.class);
				intent.putExtra("lightBox", true);
			}
			else //phone - bypass lightbox features, no need
				intent = new Intent(mActivity, InfinityActivity.class);
			
			//either way, pass the url to download
			intent.putExtra("viewIdDownload", popupViewUrl);		
			
			boolean usesOAuth = mApplication.getResources().getBoolean(R.bool.uses_oauth);
			
			// The result is identified by request code: 776 normally, 12345 when OAuth is used.
			if(!usesOAuth)
				startActivityForResult(intent, 776);
			else
			{
				//launch popup view with OAuth request code
				startActivityForResult(intent, 12345);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}			
	}
	
	public void clear()
	{
		
	}
	
	/**
	 * Drops references so the activity and application can be released; any later call here will
	 * fail on null.
	 */
	public void destroy()
	{
		mViewMaker = null;
		mApplication = null;
		mActivity = null;
		mEventMinion = null;
	}

	
}
