/*
 * Hosts the reader screen. onCreate reads an optional "readerBundle" from the launching intent,
 * fires a Google Analytics event for each tracking config that maps "loadDigitalEdition", and
 * opens the help activity on first run when the build flag allows it. viewLoaded then finds the
 * ReaderView by the application's reader component tag, wires the download, tutorial, page-click
 * and menu-hider listeners into its fragment, and hands it the bundle. menuVis is the shared
 * record of toolbar visibility: page clicks toggle it, the fragment's menuHiderCallback overwrites
 * it, and onConfigurationChanged restores the toolbar from it. onDestroy clears the static
 * click-listener lists and the stored subscription edition.
 */
package com.sollario.infinity.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.objectified.infinity.TrackingEvent;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.reader.ClickListeners;
import com.sollario.infinity.widgets.ReaderView;

public class InfinityReaderActivity extends InfinityRotatableActivity {
	
	protected ReaderView readerView;
	protected Listeners.EditionChangeListener editionChangeListener;
	protected com.sollario.infinity.reader.Listeners.TutorialClickListener tutorialClickListener;
	protected Bundle readerBundle;
	protected boolean clickShowsMenu = false; // bit arbitrary but might as well have it in the same place...
	/**
	 * Holds VISIBLE or INVISIBLE (or whatever the fragment's callback passes in);
	 * onConfigurationChanged re-applies it to the toolbar after rotation.
	 */
	protected int menuVis = View.VISIBLE;
	
	/**
	 * The activity's own download bar, separate from the fragment's progressBar; the code tries to
	 * keep only one of the two visible.
	 */
	protected ProgressBar progressiveBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			
			//Setup Progressive Bar
			progressiveBar = (ProgressBar)rootView.findViewById(R.id.reader_progressBar);
			
			// Only a true argument does anything; false is ignored because the help screen closes
			// itself.
			tutorialClickListener = new com.sollario.infinity.reader.Listeners.TutorialClickListener(){
				@Override
				public void toggleVisibility(boolean showTutorial) {
					if(showTutorial){
						try {
							InfinityReaderActivity.this.showTutorial();
						} catch (Exception e) {
							e.printStackTrace();
						}catch (Error e) {
							e.printStackTrace();
						}
					}
				}
			};
			
			Bundle b = this.getIntent().getExtras();
			if(b != null)
				if(b.containsKey("readerBundle")){
					readerBundle = b.getBundle("readerBundle");
					
					// Tracking runs only when the intent carried a readerBundle, and only for
					// configs whose provider matches "Google Analytics" ignoring case; other
					// providers are skipped.
					if(application.trackingConfigs != null && application.trackingConfigs.size() > 0){
						for(TrackingConfig trackingConfig : application.trackingConfigs){
							if(trackingConfig.events != null && trackingConfig.events.size() > 0){
								TrackingEvent loadDigitalEventMapping = trackingConfig.events.get("loadDigitalEdition");
								if(loadDigitalEventMapping != null){
									//Execute the correct tracking event!
									if(trackingConfig.provider.equalsIgnoreCase("Google Analytics")){
										TrackingMinion.trackSpecialOnGA(loadDigitalEventMapping, readerBundle);
									}
								}
							}
						}
					}
				}
			
			// First run is detected by the mere presence of the "shownTutorial" key, not its
			// value. The key is committed before the help screen starts, so the tutorial appears
			// at most once even if the launch fails.
			SharedPreferences prefs = this.getSharedPreferences("ReaderSettingsFile", Context.MODE_PRIVATE);
			//Show if needed.
			if(!prefs.contains("shownTutorial"))
				if(getResources().getBoolean(R.bool.buildFlag_showHelpScreen)){
					//Set to shown
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("shownTutorial", "shown");
					editor.commit();
					showTutorial();
				}
		}catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
	}
	
	protected void showTutorial(){
		try{
			Intent help = new Intent(this, InfinityReaderHelpActivity.class);
			startActivity(help);
		}catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected int getLayout() {
		return R.layout.activity_reader;
	}
	
	@Override
	protected void setRotationLock() {
		//Pass - Override for Individual Handling of Rotation..
	}
	
	@Override
	protected void viewLoaded(View view) {
		try{
			super.viewLoaded(view);
			
			// If no view carries the tag, or it is not a ReaderView, readerView stays null and
			// none of the listeners below are attached.
			View mainFrame = this.rootView.findViewWithTag(application.readerComponentId);
			if(mainFrame != null && mainFrame instanceof ReaderView){
				readerView = (ReaderView) mainFrame;
				
				if(parentTemplateName.equalsIgnoreCase(this.getString(R.string.cm_template_archive))){
					readerView.readerFragment.isFromArchive = true;
				}
				
				editionChangeListener = new Listeners.EditionChangeListener() {
					@Override
					public void downloadStarted(String editionGuid) {
						try{
							// The activity bar is shown only while the fragment's own bar is
							// hidden, so two bars never show at once.
							if(readerView.readerFragment.progressBar.getVisibility() != View.VISIBLE)
								progressiveBar.setVisibility(View.VISIBLE);
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
					@Override
					public void downloadFinished(String editionGuid) {
						try{
							progressiveBar.setVisibility(View.GONE);
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
					@Override
					public void deleteEdition(String editionGuid) {}
					@Override
					public void progressUpdate(String editionGuid, int progress) {
						try{
							// The first progress update switches the bar from indeterminate to
							// determinate so that setProgress has a visible effect.
							if(progressiveBar.isIndeterminate()){
								progressiveBar.setIndeterminate(false);
							}
							progressiveBar.setProgress(progress);
						}catch (Exception e) {
							e.printStackTrace();
						}
					}
					@Override
					public void deletePage(String editionGuid) {}
					@Override
					public void cancelDownload(String editionGuid) {}
					@Override
					public void pauseDownload(String editionGuid) {}
					@Override
					public void resumeDownload(String editionGuid) {}
				};
				readerView.readerFragment.containerEditionListener = editionChangeListener;
				
				readerView.readerFragment.tutorialClickListener = tutorialClickListener;
				
				// A ReaderView that already holds a bundle is not reloaded; instead the fragment
				// re-raises its value-changed events.
				if(readerView.readerBundle == null){
					readerView.readerBundle = readerBundle;
					readerView.readerFragment.updateReader(readerBundle);
				}else
					readerView.readerFragment.triggerOnValueChangedEvents();
				
				readerView.readerFragment.publicPageClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							// Taps do nothing unless at least one of these three build flags is
							// set.
							boolean hideReaderMenubar = (getResources().getBoolean(R.bool.buildFlag_reader_allowHideMenu)
								|| getResources().getBoolean(R.bool.buildFlag_reader_hideToolbarAfterThumbnailFade)
								|| getResources().getBoolean(R.bool.buildFlag_collapseToolbarOnHide));
							if(hideReaderMenubar){
								// Still Show / Hide the Progress Bar
								if(progressiveBar.getVisibility() == View.VISIBLE){
									progressiveBar.setVisibility(View.GONE);
									if(readerView.readerFragment.isProgressive)
										readerView.readerFragment.progressBar.setVisibility(View.VISIBLE);
								}else{
									if(readerView.readerFragment.isProgressive)
										progressiveBar.setVisibility(View.VISIBLE);
									readerView.readerFragment.progressBar.setVisibility(View.GONE);
								}
								templateFragment.viewMaker.toggleVisibility(application.readerComponentId, rootView, getResources().getBoolean(R.bool.buildFlag_collapseToolbarOnHide));
								
								// menuVis is flipped only under the two toolbar flags, so with
								// only allowHideMenu set the menu still toggles but menuVis keeps
								// its value.
								if(getResources().getBoolean(R.bool.buildFlag_reader_hideToolbarAfterThumbnailFade) ||
								   getResources().getBoolean(R.bool.buildFlag_collapseToolbarOnHide))
									menuVis = menuVis == View.VISIBLE ? View.INVISIBLE : View.VISIBLE;
							}
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				};
				
				readerView.readerFragment.menuHiderCallback = new Listeners.MenuHiderCallback() {
					
					@Override
					public void callBack(int visibility) {
						menuVis = visibility;
					}
				};
				
				clickShowsMenu = getResources().getBoolean(R.bool.buildFlag_reader_clickShowsMenu);
				
				try{
					String tempColour = readerView.foregroundColour;
					if(tempColour != null){
						// parseColor throws IllegalArgumentException for an unrecognised string,
						// which the catch below absorbs so the default tint stays; MULTIPLY tints
						// both the indeterminate and progress drawables.
						int c = Color.parseColor(tempColour);
						progressiveBar.getIndeterminateDrawable().setColorFilter(c, PorterDuff.Mode.MULTIPLY);
						progressiveBar.getProgressDrawable().setColorFilter(c, PorterDuff.Mode.MULTIPLY);
					}
				}catch(IllegalArgumentException e){
					//Colour could not be parsed... keep the default
				}
			}

		}catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Stores the edition guid under "SubsEdition" before opening subscriptions; onDestroy resets
	 * it to an empty string.
	 */
	public void openSubs(String myEditionGuid){
		SharedPreferences prefs = this.getSharedPreferences("ReaderSettingsFile", Context.MODE_PRIVATE);
		//Set Subs Edition
		prefs.edit().putString("SubsEdition", myEditionGuid).commit();
		
		templateFragment.viewMaker.eventMinion.mDispatcher.mHandlerUser.openSubscriptions();
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		//This preserves the location of the ToolbarIcon after flipping rotation.
		if(templateFragment != null){
			if(application.readerComponentId != null && rootView != null){
				// Rather than applying it at once, the stored menuVis is re-applied 300 ms later
				// through a Handler on the calling thread's looper.
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						templateFragment.viewMaker.
									setMenuBarVisibility(application.readerComponentId, 
																		rootView, 
																		menuVis);	
					}
				}, 300);
			}
		}
		
		if(readerView != null){
			// While the toolbar is collapsed, the reader is made to fill its parent and its
			// current height is recorded under readerView_sizeTag; getHeight here still reports
			// the size from before the new params are laid out.
			if(getResources().getBoolean(R.bool.buildFlag_collapseToolbarOnHide) && menuVis == View.INVISIBLE){
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				readerView.setLayoutParams(params);
				readerView.setTag(R.id.readerView_sizeTag, readerView.getHeight());
			}
		}
		
		if(application.isTablet()){
			View v = findViewById(R.id.boston_menu_toggle);
			if(v != null){
				DisplayMetrics outMetrics = new DisplayMetrics ();
				this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
				
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)v.getLayoutParams();
				// Converts the integer resource from dp to pixels; for example, 20 at density 2.0
				// gives a 40-pixel top margin.
				params.topMargin = (int)(this.getResources().getInteger(R.integer.margin_boston_int) * outMetrics.density);
				v.setLayoutParams(params);
			}
			
		}
		
	}
	
	/**
	 * Runs the same logic as a page tap, then flips the button's selected state so it tracks each
	 * toggle.
	 */
	public void toggleMenuBar(View v){
		readerView.readerFragment.publicPageClickListener.onClick(v);
		v.setSelected(!(v.isSelected()));
	}
	
	@Override
	public void onDestroy() {
		try{
			
			// The listener lists are static, so they are cleared here to keep this activity's
			// listeners from outliving it; each list is null-checked first.
			if(ClickListeners.clickListeners != null)
				ClickListeners.clickListeners.clear();
			if(ClickListeners.downClickListeners != null)
				ClickListeners.downClickListeners.clear();
			if(ClickListeners.rightClickListeners != null)
				ClickListeners.rightClickListeners.clear();
			if(ClickListeners.upClickListeners != null)
				ClickListeners.upClickListeners.clear();
			if(ClickListeners.leftClickListeners != null)
				ClickListeners.leftClickListeners.clear();
			SharedPreferences prefs = this.getSharedPreferences("ReaderSettingsFile", Context.MODE_PRIVATE);
			//Clear Subs Edition
			prefs.edit().putString("SubsEdition", "").commit();
			readerView = null;
			super.onDestroy();
		}catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
	}
	
	public ReaderView getReaderView(){ return readerView; }
	
}
