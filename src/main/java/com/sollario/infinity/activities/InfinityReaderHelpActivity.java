/*
 * Shows reader help as one or two screens: tapping the first layout closes it on tablets, while on
 * phones it swaps to a continuation layout whose tap closes it. mCurrentView records which layout
 * is showing and is saved in onSaveInstanceState, so a recreated activity returns to the same
 * screen.
 */
package com.sollario.infinity.activities;

import android.os.Bundle;
import android.view.View;

import com.sollario.infinity.R;

public class InfinityReaderHelpActivity extends  BasicActivity{
	
	protected View mRootView;
	protected int mCurrentView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
	
			mCurrentView = R.layout.activity_reader_help;
			
			// getInt returns 0 if the key is absent, which matches no layout id and so leads to
			// the continuation branch.
			if(savedInstanceState != null)
				mCurrentView = savedInstanceState.getInt("mCurrentView");
			
			if(mCurrentView == R.layout.activity_reader_help){
				mCurrentView = R.layout.activity_reader_help;
				mRootView = findViewById(R.id.rootView);
				mRootView.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//Tablets close here, phones continue with a second help screen
						
						if(application.isTablet()){
							finish();
						}else{
							setContentView(R.layout.activity_reader_help_cont);
							mCurrentView = R.layout.activity_reader_help_cont;
							mRootView = findViewById(R.id.rootView);
							mRootView.setOnClickListener( new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									finish();
								}
							});
						}
					}
				});
			}else{
				// Restoring the second screen replaces the content with the continuation layout
				// and attaches the same close-on-tap listener that phones get after the first tap.
				setContentView(R.layout.activity_reader_help_cont);
				mCurrentView = R.layout.activity_reader_help_cont;
				mRootView = findViewById(R.id.rootView);
				mRootView.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected int getLayout() {
		return R.layout.activity_reader_help;
	}
	
	@Override
	protected void setRotationLock() {
		//Allow the help screen to rotate
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		try{
		  // Saves the current layout id so onCreate can choose the right branch on recreation.
		  savedInstanceState.putInt("mCurrentView", mCurrentView);
		  super.onSaveInstanceState(savedInstanceState);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
