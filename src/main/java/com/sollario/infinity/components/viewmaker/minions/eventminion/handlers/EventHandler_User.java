/*
 * Handles user-account events raised through an EventMinion: in-app purchases, restoring
 * transactions, credential login, logout, opening subscription popups and starting an OAuth web
 * flow. Login and purchase requests finish asynchronously, so each listener is stored in
 * loginListeners or purchaseListeners, keyed by the listener object itself. When a callback fires
 * it uses this to find the view or tag that started the request, runs follow-up events on it
 * through mEventMinion.doEvents, and removes its own entry. Most paths end in popEventBubble from
 * EventHandler_Basic, either at once or inside a callback. clear empties both maps; destroy sets
 * them to null.
 */
package com.sollario.infinity.components.viewmaker.minions.eventminion.handlers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sollario.infinity.R;
import com.sollario.infinity.activities.FragmentHolderActivity;
import com.sollario.infinity.activities.GasEngineerLoginDialog;
import com.sollario.infinity.activities.GasEngineerLogoutDialog;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.TransparentInfinityActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.helpers.PurchasesDownloader;
import com.sollario.infinity.components.manager.Infinity_LoginManager;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.thirdparty.coremetrics.TaggingHttpClient;
import com.sollario.thirdparty.coremetrics.TaggingRequest;
import com.sollario.thirdparty.oauth.OAuth;
import com.sollario.thirdparty.oauth.widget.OauthWebView;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("FieldCanBeLocal")
public class EventHandler_User extends EventHandler_Basic {
    /**
     * Maps each pending login listener to the view that triggered login; success and failure read
     * it back with get(this) to run events on that view.
     */
    public HashMap<PS_LoginManager.LoginListener, View> loginListeners = new HashMap<>();
    /**
     * Maps each pending purchase listener to the tag identifier of the triggering view, so
     * onPurchaseSuccess can find the view again with findViewWithTag.
     */
    public HashMap<PS_Misc.PurchaseListener, String> purchaseListeners = new HashMap<>();

    public EventHandler_User(EventMinion eventMinion) {
        super(eventMinion);
    }

    /**
     * Starts a purchase only once the accounts permission is granted. It builds a listener,
     * registers it with the identifier, resolves the product id, and then chooses a single
     * purchase or a subscription purchase from the item's typeID.
     */
    public void purchase(final Event event, final FeedContent itemData, final String identifier) {
        try {
            // Without this permission the request is not made; the else branch asks for it, and
            // the user must trigger the event again after granting it.
            if (mApplication.hasGrantedAccountsPermission) {
                PS_Misc.PurchaseListener purchaseListener = new PS_Misc.PurchaseListener() {
                    @Override
                    public void onPurchaseSuccess() {
                        try {
                            // The listener looks itself up, so the identifier stored at
                            // registration is the one used here even if several purchases are
                            // pending.
                            String identifier = purchaseListeners.get(this);
                            if(mViewMaker != null && mViewMaker.rootView != null) {
                                View purchaseView = mViewMaker.rootView.findViewWithTag(identifier);
                                // Runs the events the layout attached to the purchasing view under
                                // the name "On Purchase Success"; skipped when the view tree is
                                // gone.
                                mEventMinion.doEvents(purchaseView, "On Purchase Success");
                            }
                            // Removing the entry releases the listener and identifier once the
                            // result is known.
                            purchaseListeners.remove(this);
                            if (mApplication.enableCoreMetricsTracking) {
                                // false marks the completed stage; the start stage is tracked with
                                // true after the request is sent.
                                trackPurchaseForCoreMetrics(false);
                            }
                        }catch (Exception e) { e.printStackTrace(); }finally{ popEventBubble(); }
                    }

                    // A failed purchase runs no follow-up events; it only drops the map entry and
                    // pops the event bubble in finally.
                    @Override
                    public void onPurchaseFail() {
                        try{
                            purchaseListeners.remove(this);
                        }catch (Exception e) { e.printStackTrace(); }finally{ popEventBubble(); }
                    }
                };
                // Registered before the purchase request, so the entry exists whenever the
                // subscription manager calls back.
                purchaseListeners.put(purchaseListener, identifier);
                // The Android-specific parameter wins; "productID" is the fallback when it is
                // absent.
                String productID = event.params.get("productId_android");
                if (productID == null) productID = event.params.get("productID");
                // A value wrapped in percent signs names a string in the item data, for example
                // "%sku%" becomes tag "sku" and the product id becomes
                // itemData.strings.get("sku"). If that lookup is null the literal value is kept.
                if (productID.startsWith("%") && productID.endsWith("%")) {
                    String tagID = productID.replace("%", "");
                    String tempProductID = itemData.strings.get(tagID);
                    if (tempProductID != null) productID = tempProductID;
                }
                // typeID comes only from item data; with no item data it stays null and the
                // subscription path below is taken.
                String typeID = null;
                if (itemData != null) {
                    typeID = itemData.strings.get("typeID");
                }
                if (typeID != null) {
                    // Type "2" buys a single edition, identified by an edition guid, instead of a
                    // publication subscription.
                    if (typeID.equals("2")) {
                        String editionGuid;
                        if (itemData != null) {
                            editionGuid = itemData.strings.get("editionguid");
                        } else {
                            // Without item data the latest edition from the application supplies
                            // the edition guid.
                            PS_Edition selectedEdition = mApplication.getLatestEdition();
                            editionGuid = selectedEdition.editionguid;
                        }
                        mApplication.mSubscriptionManager.requestSinglePurchase(mActivity, productID, editionGuid, purchaseListener);
                    } else {
                        // The application's default publication is used unless the item data gives
                        // a non-empty publicationguid.
                        String catalogueGuid = mApplication.defaultPublication;
                        if (itemData != null) {
                            String tempcatalogueGuid = itemData.get("publicationguid");
                            // An empty string means no publication guid was given, so the default
                            // is kept.
                            if (!tempcatalogueGuid.equals("")) catalogueGuid = tempcatalogueGuid;
                        }
                        mApplication.mSubscriptionManager.requestSubscriptionPurchase(mActivity, productID, catalogueGuid, purchaseListener);
                    }
                } else {
                    // Same catalogue selection as the non-"2" branch, used when no typeID is
                    // present.
                    String catalogueGuid = mApplication.defaultPublication;
                    if (itemData != null) {
                        String tempcatalogueGuid = itemData.get("publicationguid");
                        if (!tempcatalogueGuid.equals("")) catalogueGuid = tempcatalogueGuid;
                    }
                    mApplication.mSubscriptionManager.requestSubscriptionPurchase(mActivity, productID, catalogueGuid, purchaseListener);
                }
                if (mApplication.enableCoreMetricsTracking) {
                    // Tracked after the request call returns, not when the purchase completes.
                    trackPurchaseForCoreMetrics(true);
                }
            } else {
                // Requests GET_ACCOUNTS with request code 102 and a reason string; the result is
                // handled outside this method.
                mApplication.askForPermission(mActivity, new String[]{Manifest.permission.GET_ACCOUNTS}, 102, R.string.permissions_reasons_accounts);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a purchase conversion event on a new background thread, so the network call does not
     * block the caller; start picks the start or completed page id.
     */
    protected void trackPurchaseForCoreMetrics(final boolean start) {
        try {
            Thread trackThread = new Thread() {
                @SuppressWarnings("ConstantConditions")
                public void run() {
                    try {
                        String page_id;
                        if (start) {
                            // Page ids come from string resources, which lets each build set its
                            // own tracking names.
                            page_id = mActivity.getString(R.string.cm_subscriptions_purchaseStart);
                        } else {
                            page_id = mActivity.getString(R.string.cm_subscriptions_purchaseCompleted);
                        }
                        // Values are upper-cased and then URI-encoded, for example "Purchase
                        // Start" becomes "PURCHASE%20START".
                        page_id = Uri.encode(page_id.toUpperCase());
                        String category_id = mActivity.getString(R.string.cm_subscriptions_purchaseCategory);
                        category_id = Uri.encode(category_id.toUpperCase());
                        //Create Request
                        final TaggingRequest request = TaggingHttpClient.getInstance().createRequest(mActivity);
                        // Sends the conversion with two fixed action values and the application's
                        // tracking user id; any failure is only printed.
                        request.fireConversionEvent(page_id, category_id, "2", "0", mApplication.coreMetrics_userId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            trackThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the subscription manager to restore earlier transactions; the event bubble pops only in
     * the restore callback.
     */
    public void restorePurchases() {
        try {
            PS_Misc.TransactionRestoreListener transactionRestoreListener = new PS_Misc.TransactionRestoreListener() {
                @Override
                public void onTransactionsRestored() {
                    popEventBubble();
                }
            };
            mApplication.mSubscriptionManager.restoreTransactions(transactionRestoreListener);
        }catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Reads username, password and an optional third credential from EditTexts found by the tags
     * in mViewMaker, checks them, and passes them to the login manager with a listener mapped to
     * the tapped view.
     */
    public void login(final View v) {
        try {
            // A resource flag lets builds accept a blank password.
            boolean allowEmptyPassword = mViewMaker.fragment.getResources().getBoolean(R.bool.allowEmptyPasswords);
            // If no username field tag is set, or no password tag is set and blank passwords are
            // not allowed, the method does nothing, with no toast and no popEventBubble.
            if (StaticUtils.isNotEmptyOrNull(mViewMaker.usernameField) && (StaticUtils.isNotEmptyOrNull(mViewMaker.passwordField) || allowEmptyPassword)) {
                if (mApplication.isNetworkAvailable()) {
                    // Entered values are trimmed, so whitespace-only input counts as blank in the
                    // check below.
                    EditText userNameView = (EditText) mViewMaker.rootView.findViewWithTag(mViewMaker.usernameField);
                    final String userName = userNameView.getText().toString().trim();
                    String password = "";
                    EditText passwordView = (EditText) mViewMaker.rootView.findViewWithTag(mViewMaker.passwordField);
                    // The password field tag may be set while no view with that tag exists; the
                    // password then stays "".
                    if (passwordView != null) {
                        password = passwordView.getText().toString().trim();
                    }
                    String thirdCredential = "";
                    // The third credential is optional and defaults to "".
                    EditText thirdCredentialView = (EditText) mViewMaker.rootView.findViewWithTag(mViewMaker.thirdCredentialField);
                    if (thirdCredentialView != null) {
                        thirdCredential = thirdCredentialView.getText().toString().trim();
                    }
                    // Checks the typed values, not just the field tags: username must be
                    // non-blank, and password must be non-blank unless blank passwords are
                    // allowed.
                    if (!(userName.equals("")) && (!(password.equals("")) || allowEmptyPassword)) {
                        if (mApplication.mSubscriptionManager != null && mApplication.mSubscriptionManager.getLoginManager() != null) {
                            // The cast requires the login manager to be an Infinity_LoginManager;
                            // any other type throws and is caught below.
                            Infinity_LoginManager mLoginManager = (Infinity_LoginManager) mApplication.mSubscriptionManager.getLoginManager();
                            if (mLoginManager != null) {
                                // The progress dialog stays up until success or failure closes it.
                                mViewMaker.showProgressDialog(true, null, mApplication.getString(R.string.dialogs_checkingCredentials));
                                // Final copies let the anonymous listener store the credentials as
                                // view tags on success.
                                final String finalPassword = password;
                                final String finalThirdCredential = thirdCredential;
                                PS_LoginManager.LoginListener loginListener = new PS_LoginManager.LoginListener() {
                                    @Override
                                    public void success() {
                                        try {
                                            // Skipped if the fragment has been detached, so no UI
                                            // work is done on a dead fragment; the map entry then
                                            // stays.
                                            if (mViewMaker != null && mViewMaker.fragment != null && mViewMaker.fragment.isAdded() && mApplication != null) {
                                                mViewMaker.showProgressDialog(false, null, mApplication.getString(R.string.dialogs_checkingCredentials));
                                                // Popped before the success events run on the login
                                                // view.
                                                popEventBubble();
                                                View loginView = loginListeners.get(this);
                                                if (loginView != null) {
                                                    // The credentials go onto the login view as tags so
                                                    // later events run on that view can read them.
                                                    loginView.setTag(R.string.login_username, userName);
                                                    loginView.setTag(R.string.login_password, finalPassword);
                                                    if (!TextUtils.isEmpty(finalThirdCredential)) {
                                                        loginView.setTag(R.string.login_thirdCredential, finalThirdCredential);
                                                    }
                                                    // Runs the layout's "onLoginSucessful" events on the
                                                    // view that started the login.
                                                    mEventMinion.doEvents(loginView, "onLoginSucessful");
                                                }
                                                loginListeners.remove(this);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void failure(String errorMessage) {
                                        try {
                                            // Unlike success, failure does not call
                                            // popEventBubble; it removes its loginListeners entry.
                                            if (mViewMaker != null && mViewMaker.fragment != null && mViewMaker.fragment.isAdded()) {
                                                mViewMaker.showProgressDialog(false, null, mApplication.getString(R.string.dialogs_checkingCredentials));
                                                View loginView = loginListeners.get(this);
                                                // loginView may be null if the entry is missing;
                                                // doEvents then receives null.
                                                mEventMinion.doEvents(loginView, "onLoginUnSucessful");
                                            }
                                            // Removed outside the fragment check, so the entry
                                            // goes away even when the fragment is detached.
                                            loginListeners.remove(this);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                // Registered before login is called, so a callback can find the
                                // view even if it arrives at once.
                                loginListeners.put(loginListener, v);
                                mLoginManager.login(mApplication.purchasesURL, userName, finalPassword, finalThirdCredential, loginListener);
                            }
                        } else {
                            Toast.makeText(mActivity, mApplication.getString(R.string.errors_loginUnavailable), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mActivity, mApplication.getString(R.string.errors_blankUserPass), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mActivity, mApplication.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the MPP logout flow when the application enables it, otherwise logs out locally with
     * logout().
     */
    public void logout(Event event, FeedContent itemData) {
        try {
            if(mViewMaker.fragment != null && mApplication != null) {
                if (mApplication.isMppEnabled) {
                    // An empty mppGuid is treated as already logged out and only shows a toast.
                    if (StaticUtils.isNotEmptyOrNull(mApplication.mppGuid)) {
                        //Logout of PS Backend
                        if (OAuth.isLoggedIn(mApplication)) {
                            // The OAuth session is ended before the network check, so it ends even
                            // when offline.
                            OAuth.logout(mApplication);
                        }
                        if (mApplication.isNetworkAvailable()) {
                            // The cast requires an Infinity_LoginManager, as in login.
                            final Infinity_LoginManager loginManager = (Infinity_LoginManager) mApplication.mSubscriptionManager.getLoginManager();
                            Listeners.PassFailListener passFailListener = new Listeners.PassFailListener() {
                                @Override
                                public void success() {
                                    try {
                                        // Local cleanup runs only after the MPP logout succeeds.
                                        logout();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void failure() {
                                    try {
                                        // On failure the user is told and the bubble pops; local
                                        // state is kept.
                                        Toast.makeText(mActivity, mApplication.getString(R.string.errors_logoutFailed), Toast.LENGTH_SHORT).show();
                                        popEventBubble();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            Toast.makeText(mActivity, mApplication.getString(R.string.toasts_loggingOut), Toast.LENGTH_SHORT).show();
                            // mppLogout reports back through passFailListener, while logout on the
                            // next line runs straight away without waiting for that result.
                            loginManager.mppLogout(passFailListener);
                            loginManager.logout();
                        } else {
                            Toast.makeText(mActivity, mApplication.getString(R.string.errors_logoutNotAvailableOffline), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(mActivity, mApplication.getString(R.string.errors_alreadyLoggedOut), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Without MPP, logout happens locally at once without a network check.
                    logout();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears local login state, then either opens a logout popup or downloads the purchase
     * configuration again; popEventBubble runs once either branch ends.
     */
    protected void logout() {
        try {
            // Layouts are refreshed before the login manager logs out.
            mApplication.updateLayouts();
            //Logout of Library
            mApplication.mSubscriptionManager.getLoginManager().logout();
            // commit writes synchronously, so the cleared settings are stored before the next
            // steps.
            SharedPreferences prefs = mApplication.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            ed.clear();
            ed.commit();
            // These two application fields are cleared only when their feature flag is on.
            if (mApplication.isBostonGlobeEnabled) {
                mApplication.mBostonGlobeGuid = null;
                mApplication.mBostonGlobeUserId = null;
            }
            // A second preferences file holding login data is cleared the same way.
            SharedPreferences prefFile = mApplication.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed_login = prefFile.edit();
            ed_login.clear();
            ed_login.commit();
            //Logout of PS Backend
            if (OAuth.isLoggedIn(mApplication)) {
                OAuth.logout(mApplication);
            }

            // A non-empty popup view id means a logout popup should be shown instead of
            // downloading purchases.
            String logoutPopupView = mApplication.getPopupView(null);
            if (StaticUtils.isNotEmptyOrNull(logoutPopupView)) {
                Intent popupIntent;
                // Phones show the popup in TransparentInfinityActivity; tablets use
                // LightBoxActivity with the "lightBox" extra.
                if (!mApplication.isTablet()) {
                    popupIntent = new Intent(mActivity, TransparentInfinityActivity.class);
                } else {
                    popupIntent = new Intent(mActivity, LightBoxActivity.class);
                    popupIntent.putExtra("lightBox", true);
                }
                // A cached template is opened by id; otherwise the id goes under "viewIdDownload"
                // for the popup activity.
                if (mApplication.cachedTemplates.containsKey(logoutPopupView)) {
                    popupIntent.putExtra("viewId", logoutPopupView);
                } else {
                    popupIntent.putExtra("viewIdDownload", logoutPopupView);
                }
                // Started with request code 784; the result is handled outside this class.
                mActivity.startActivityForResult(popupIntent, 784);
                Toast.makeText(mActivity, mApplication.getString(R.string.toasts_logoutSuccessful), Toast.LENGTH_SHORT).show();
                // In this branch popEventBubble is called straight away. The download branch calls
                // it once the purchases download has ended.
                popEventBubble();
            } else {
                PurchasesDownloader purchasesDownloader = new PurchasesDownloader(mApplication);
                // The cast requires mActivity to be an InfinityActivity; otherwise the outer catch
                // ends the method with no download and no popEventBubble.
                purchasesDownloader.hostActivity = (InfinityActivity) mActivity;
                purchasesDownloader.successListener = new Listeners.PassFailListener() {
                    @Override
                    public void success() {
                        try {

                            Log.i("Taylor", "Redownloaded purchases");
                            // Both callbacks close the dialog and pop the bubble only while the
                            // fragment is still added.
                            if(mViewMaker != null && mViewMaker.fragment != null && mViewMaker.fragment.isAdded()) {
                                mViewMaker.showProgressDialog(false, null, mViewMaker.fragment.getString(R.string.dialogs_checkingPurchases));
                                Toast.makeText(mActivity, mApplication.getString(R.string.toasts_logoutSuccessful), Toast.LENGTH_SHORT).show();
                                popEventBubble();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failure() {
                        try {
                            if(mViewMaker != null && mViewMaker.fragment != null && mViewMaker.fragment.isAdded()) {
                                mViewMaker.showProgressDialog(false, null, mViewMaker.fragment.getString(R.string.dialogs_checkingPurchases));
                                popEventBubble();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // The downloader takes the screen size as decimal strings.
                purchasesDownloader.screenWidth = Integer.toString(mViewMaker.screenWidth);
                purchasesDownloader.screenHeight = Integer.toString(mViewMaker.screenHeight);
                // The dialog opened here is closed by the success or failure callback above.
                mViewMaker.showProgressDialog(true, null, mViewMaker.fragment.getString(R.string.dialogs_checkingPurchases));
                purchasesDownloader.downloadPurchaseConfig();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens login or logout dialogs for one fixed app id, and for every other app opens the first
     * non-empty popup chosen by login state.
     */
    public void openSubscriptions() {
        try {
            // The app id from resources is compared with a fixed value to pick the dialog-based
            // flow.
            if (mApplication.getString(R.string.config_appId).equals("2832")) {
                //GAS
                if (mApplication.isLoggedIn()) {
                    GasEngineerLogoutDialog gasEngineerLogoutDialog = new GasEngineerLogoutDialog();
                    gasEngineerLogoutDialog.show(mActivity.getSupportFragmentManager(), "logout");
                } else {
                    final GasEngineerLoginDialog gasEngineerLoginDialog = new GasEngineerLoginDialog();
                    gasEngineerLoginDialog.setLoginListener(new PS_LoginManager.LoginListener() {
                        @Override
                        public void success() {
                            // Closed the same way it was shown: dismissed as a dialog on tablets,
                            // removed by transaction on phones.
                            if (mApplication.isTablet()) {
                                gasEngineerLoginDialog.dismiss();
                            } else {
                                FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.remove(gasEngineerLoginDialog).commit();
                            }
                        }

                        @Override
                        public void failure(String errorMessage) {

                        }
                    });
                    // Tablets show the dialog floating; phones add it as a fragment over
                    // android.R.id.content and put it on the back stack, so Back closes it.
                    if (mApplication.isTablet()) {
                        gasEngineerLoginDialog.show(mActivity.getSupportFragmentManager(), "login");
                    } else {
                        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        fragmentTransaction.add(android.R.id.content, gasEngineerLoginDialog).addToBackStack(null).commit();
                    }
                }
            } else {
                //Other clients
                if (mApplication.isNetworkAvailable()) {
                    if (mApplication.mSubscriptionManager != null) {
                        Infinity_LoginManager loginManager = (Infinity_LoginManager) mApplication.mSubscriptionManager.getLoginManager();
                        ArrayList<String> popups;
                        // Logged-in users get the logged-in popup list; others get the general
                        // popup list.
                        if (loginManager.isLoggedIn()) {
                            popups = mApplication.getLogInPopups();
                        } else {
                            popups = mApplication.getPopups();
                        }
                        if (popups != null && popups.size() > 0) {
                            String popup = "";
                            // Empty entries are skipped and the first non-empty id is used; if all
                            // are empty, nothing opens.
                            for (String s : popups) {
                                if (!TextUtils.isEmpty(s)) {
                                    popup = s;
                                    break;
                                }
                            }
                            if (!TextUtils.isEmpty(popup)) {
                                mEventMinion.mDispatcher.mHandlerReader.openPopupView(popup);
                            }
                        }
                    }
                } else {
                    Toast.makeText(mActivity, mApplication.getString(R.string.errors_noBuyingOffline), Toast.LENGTH_SHORT).show();
                    // popEventBubble also runs in the finally block, so every path reaches it at
                    // least once and this offline path reaches it twice.
                    popEventBubble();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{ popEventBubble(); }
    }

    /**
     * Opens FragmentHolderActivity to host OauthWebView, passing the client id and the auth,
     * redirect scheme and user-info URLs from string resources.
     */
    public void launchOauth() {
        try {
            Intent intent = new Intent(mActivity, FragmentHolderActivity.class);
            intent.putExtra("loadThisFragment", OauthWebView.class.getName());
            intent.putExtra("clientId", mApplication.getString(R.string.oauth_clientId));
            intent.putExtra("authUrl", mApplication.getString(R.string.oauth_authUrl));
            intent.putExtra("urlScheme", mApplication.getString(R.string.oauth_customUrl));
            intent.putExtra("userInfoUrl", mApplication.getString(R.string.oauth_userInfoUrl));
            // Started with request code 12345; the result is handled outside this method.
            startActivityForResult(intent, 12345);
        }catch (Exception e){ e.printStackTrace();}
    }

    /**
     * Drops all pending listener entries; callbacks that fire later find no view or identifier.
     */
    @Override
    public void clear() {
        loginListeners.clear();
        purchaseListeners.clear();
    }
    @Override
    public void destroy() {
        super.destroy();
        loginListeners = null;
        purchaseListeners = null;
    }
}
