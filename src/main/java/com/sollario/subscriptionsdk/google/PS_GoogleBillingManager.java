package com.sollario.subscriptionsdk.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.sollario.subscriptionsdk.PS_BillingManager;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.R;

import java.util.ArrayList;
import java.util.List;

	/**
	 * Google Play billing backend. Billing setup waits until a Google account is chosen.
	 */
	public class PS_GoogleBillingManager extends PS_BillingManager{
		
		/* Consts */
		private static String TAG = "PS_GoogleBillingManager";
		/**
		 * Kept when the device has no Google account.
		 */
		private static final String DEFAULT_USER = "GOOGLE_PLAY_DEFAULT_USER";
		
		//Fields
		private IabHelper mHelper;
		private String publicKey;
		private IabHelper.OnIabPurchaseFinishedListener mPurchaseListener;
		
		/**
		 * Request code for both purchase flows. Activity results carrying it belong to mHelper.
		 */
		private int RC_REQUEST = 10001;
		
		//SharedPreference Variables
		//To be used in SharedPreference file
		private String SHARED_PREFS_FILE="currentUser";
		//Shared Preference variable. You need to select the user id to be used. 
		private SharedPreferences sharedPrefs;
		
		
		public PS_GoogleBillingManager(Activity context, PS_Misc.BillingReadyListener billingReadyListener, String publicKey, IabHelper.OnIabPurchaseFinishedListener purchaseListener)
		{
			super(context, billingReadyListener, null);
			
			this.publicKey = publicKey;
			mCurrentUser = DEFAULT_USER;
			mPurchaseListener = purchaseListener;
			
			// The file and the key are both named "currentUser".
			sharedPrefs = context.getSharedPreferences(SHARED_PREFS_FILE,0);
			//Get List of accounts on the device and corresponding accounts 
		    final Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");		    
		    
		    // Check if there are any google accounts on the phone
		    if(accounts.length > 0){
		    	//Check if there are multiple google accounts on the phone
		    	if(accounts.length == 1){
		    		//One account
		    		mCurrentUser = accounts[0].name;
		    		intializeSetup();
		    	}else{
		    		//Multiple Accounts. Check if user has selected
		    		mCurrentUser = sharedPrefs.getString("currentUser", "");
		    		//If not, show dialog asking for user to select main account
		    		//Once user picks main account, will initialize billing process
		    		if (mCurrentUser.equals("")) {
		    			Dialog accountDialog = showAccountDialog(accounts);//Dialog to let user select account. Required for multiple google accounts
		    			// Not cancelable, so setup cannot be skipped by dismissing the dialog.
		    			accountDialog.setCancelable(false);
		    			accountDialog.setCanceledOnTouchOutside(false);
		    			accountDialog.show();
		    		
		    		} else{
		    			// If user chose account, then initialize billing process
		    			intializeSetup();
		    		}
		    	}
		    }else{
		    	// If no google accounts, then initialize billing process
		    	intializeSetup();
		    }
		    
		}
		
		
		/*
		 * Show dialog with list of accounts associated with the device
		 * User will be able to choose from the list
		 * Note: This will be used for devices with multiple google accounts
		 */
		private Dialog showAccountDialog(Account[] accounts) {
			List<String> listItems = new ArrayList<String>();
			
			for (Account account : accounts) {
				listItems.add(account.name);
			}
			
			
			// Final array so the click handler can index it by position.
			final String[] charSequenceItems = listItems.toArray(new String[listItems.size()]);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("Please select your main Google Play account");
			builder.setAdapter(new ArrayAdapter<String>(mContext, R.layout.listitem, charSequenceItems), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//User clicked on account.
					
					String user = charSequenceItems[which];
					mCurrentUser = user;
					// Saved so later launches skip the dialog.
					saveUser(user); //Save the user as the default
					dialog.dismiss();
				
					/* Start the setup once user has chosen account
					 * Note: Will only try to initialize when user has chosen the account
					 */
					intializeSetup();
				
				}
			});
			
			return builder.create();
		}
		
		/* SharedPreference stores a default user.
		 * User just has to choose it once. 
		 */
		private void saveUser(String user) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString("currentUser", user);
			editor.commit();
		}
	
		/*
		 * Creates the IabHelper and starts its setup.
		 * Once setup finishes, the billing ready listener is told whether billing is available.
		 */
		private void intializeSetup()
		{
			Log.d("Rowan", "Current user " + mCurrentUser);
			//Initialize Billing with the public key
			mHelper = new IabHelper(mContext, publicKey);
			//Use setup callback to check that billing is valid
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				public void onIabSetupFinished(IabResult result)
				{   
				    // An empty or null user reports ready at once, without checking the setup
				    // result or subscription support.
				    if (TextUtils.isEmpty(mCurrentUser)) 
				    {
				    	Log.w("Morgan", "mCurrentUser is null, most likely from denied accounts permission");
				    	if (mBillingReadyListener != null)
				    	{
				    		mBillingReadyListener.onBillingReady(mCurrentUser);
							// onProductsReady runs only when a ready listener is set, here and on
							// success.
							onProductsReady();
				    	}
				    	return;
				    }
					
			    	//If setup failed, billing not supported
					if (result.isFailure() || !mHelper.subscriptionsSupported())
					{ 
						if (mBillingReadyListener != null) 
						{
				        	mBillingReadyListener.onBillingNotSupported(0);
				        }
				    }
					else //Otherwise success
					{    
						if (mBillingReadyListener != null)
						{
							mBillingReadyListener.onBillingReady(mCurrentUser);
							onProductsReady();
						}
					}
				}
			});  
		}
		
		/*
		 * Not available for google
		 */
		@Override
		public void restoreTransactions(PS_Misc.TransactionRestoreListener transactionRestoreListener) {
			//Not available for google, just here for consistency
		}
		
		/*
		 * Not available for google
		 */
		public void onTransactionsRestored() 
		{		
			//Not available for google, just here for consistency
		}
		
		//User has selected subscription. Launch subscription flow
		//The result is delivered to mPurchaseListener
		@Override
		public void requestSubscriptionPurchase(Activity context, String itemId, String pubGuid) {
					
				// mHelper exists only after intializeSetup, so with several accounts and none
				// saved, the account dialog must be answered first. pubGuid travels as the
				// purchase payload.
				mHelper.launchSubscriptionPurchaseFlow(context, itemId, RC_REQUEST, mPurchaseListener, pubGuid);         
			
		}
		
		@Override
		public void requestEditionPurchase(Activity context, String itemId, String editionGuid) {
			mHelper.launchPurchaseFlow(context, itemId, RC_REQUEST, mPurchaseListener, editionGuid);	
		}
		
	
		@Override
		public IabHelper getGooglePurchaseHelper() {
			// Null until intializeSetup has run.
			return mHelper;
		}
	}
