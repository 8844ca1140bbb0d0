/*
 * Starts, gates, tracks and deletes edition downloads in response to UI events. download works out
 * which edition an event points at, falls back to the latest edition of a publication or of the
 * whole site, and hands a verified edition to commenceEditionDownload. commenceEditionDownload
 * checks access, and for one configured app id also requires a fresh login, before
 * reallyCommenceDownload passes the edition to the view maker's download minion on the main
 * thread. Deletion goes through confirmDeleteEdition, deleteEdition or deleteEditions, which share
 * deleteSingleEdition and then reload the template. UI work that starts off the main thread is
 * posted to the root view, and most paths finish with popEventBubble.
 */
package com.sollario.infinity.components.viewmaker.minions.eventminion.handlers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.sollario.infinity.R;
import com.sollario.infinity.activities.BasicActivity;
import com.sollario.infinity.activities.GasEngineerLoginDialog;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds no state of its own; mApplication, mActivity and mViewMaker are fields inherited from
 * EventHandler_Basic, so they are set up by the superclass constructor called below.
 */
public class EventHandler_Download extends EventHandler_Basic {

    public EventHandler_Download(EventMinion eventMinion) {
        super(eventMinion);
    }

    /**
     * Builds a PS_Edition from the event's "downloadIdentifier" param and the item's data. If that
     * edition fails verifyEdition, it uses a publication's latest edition (cached or fetched) or
     * the site's latest edition instead. Any exception escaping the branches below is printed and
     * swallowed, so callers never see a failure.
     */
    public void download(Event event, FeedContent itemData) {
        try {
            InfinityDownloadManager downloadManager = mApplication.getDownloadManager();

            // Attempt to start download
            if (mApplication.isNetworkAvailable()) {
                
                // A download starts only while currentDownloads is zero. If another download is
                // running, the call ends here with no toast and no popEventBubble.
                if (downloadManager.currentDownloads < 1) {
                    // The guid specified in the event params, if available
                    String downloadIdentifier = event.params.get("downloadIdentifier");

                    // Just in case theres a knot in the feed config, and we get no edition guid..!
                    PS_Edition editionToDownload = new PS_Edition();
                    editionToDownload.editionguid = downloadIdentifier;
                    if (itemData != null) {
                        // Try get this from the itemData too..(in case eventConfig contains %)
                        if (downloadIdentifier != null && itemData.strings.containsKey(downloadIdentifier.replace("%",""))) {
                            editionToDownload.editionguid = itemData.strings.get(downloadIdentifier.replace("%", ""));
                        }
                        // These fields are exactly the ones verifyEdition checks, apart from the
                        // url, so an item missing any of them sends the flow to the fallback
                        // branches.
                        editionToDownload.date = itemData.get("editiondate");
                        editionToDownload.name = itemData.get("editionname");
                        editionToDownload.pages = itemData.get("pagecount");
                        editionToDownload.pubguid = itemData.get("publicationguid");
                        editionToDownload.pubName = itemData.get("publicationname");
                        editionToDownload.url = itemData.get("imageurl");
                    }

                    // The event param is only a fallback, so a publication guid from the item data
                    // wins when both are present.
                    if (TextUtils.isEmpty(editionToDownload.pubguid)) {
                        // Fall back to the publication guid from the event params
                        editionToDownload.pubguid = event.params.get("publicationguid");
                    }

                    // An unverifiable edition is never downloaded as given. With a publication
                    // guid, that publication's latest edition is used; without one, the site's
                    // latest edition is used.
                    if (verifyEdition(editionToDownload) == false) {
                        
                        if (StaticUtils.isNotEmptyOrNull(editionToDownload.pubguid)) {
                            // Download the latest edition from the publication specified
                            PS_Edition currentPublicationEdition = mApplication.getLatestEditionForPublication(editionToDownload.pubguid);
                            // The cached latest edition is used only when it belongs to the
                            // requested publication. A null result or a different pubguid leads to
                            // a network fetch in the else branch.
                            if((currentPublicationEdition != null) && (editionToDownload.pubguid.equals(currentPublicationEdition.pubguid))){
                                if (verifyEdition(currentPublicationEdition)) {
                                    commenceEditionDownload(currentPublicationEdition, event);
                                } else {
                                    // Comparing loopers detects whether this runs on the main
                                    // thread. Off it, the toast is posted to the root view so it
                                    // is still shown on the main thread. The same pattern repeats
                                    // for every toast in this method's callbacks.
                                    if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                        Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                    } else {
                                        mViewMaker.rootView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                    popEventBubble();
                                }
                            } else {
                                // Download the latest edition for the publication specified
                                mViewMaker.showProgressDialog(true, null, mApplication.getString(R.string.dialogs_progressDownloadingEdition));
                                Listeners.EditionsListener editionsListener = new Listeners.EditionsListener() {
                                    @Override
                                    public void complete(ArrayList<PS_Edition> editions) {
                                        try {
                                            // Only the first edition of a non-empty list is used.
                                            // A null or empty list skips every step below.
                                            if ((editions != null) && (editions.size() > 0)) {
                                                // The response can arrive after the view maker's
                                                // fragment has left its activity. In that case no
                                                // dialog or toast is touched and the fetched edition
                                                // is ignored.
                                                if ((mViewMaker != null) && (mViewMaker.fragment != null) && mViewMaker.fragment.isAdded()) {
                                                    mViewMaker.showProgressDialog(false, null, null);
                                                    PS_Edition editionToDownload = editions.get(0);
                                                    if(verifyEdition(editionToDownload)) {
                                                        try {
                                                            commenceEditionDownload(editionToDownload, event);
                                                        }catch(NullPointerException e) {
                                                            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                                                Toast.makeText(mActivity, mApplication.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
                                                            } else {
                                                                mViewMaker.rootView.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Toast.makeText(mActivity, mApplication.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                            }
                                                        }


                                                    } else {
                                                        if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                                            Toast.makeText(mActivity, mApplication.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
                                                        } else {
                                                            mViewMaker.rootView.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(mActivity, mApplication.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
                                                                }
                                                            });
                                                        }
                                                        popEventBubble();
                                                    }
                                                }
                                            }
                                        } catch(Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void failed() {
                                        // Uses the same fragment guard as complete, so a failure
                                        // reported after the view is gone changes nothing on
                                        // screen.
                                        if ((mViewMaker != null) && (mViewMaker.fragment != null) && mViewMaker.fragment.isAdded()) {
                                            mViewMaker.showProgressDialog(false, null, null);
                                            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                                Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                            } else {
                                                mViewMaker.rootView.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                            popEventBubble();
                                        }
                                    }
                                };

                                // Download the latest edition from the publication specified
                                mApplication.downloadEditions(editionsListener, editionToDownload.pubguid);
                            }
                        } else {
                            // Download the latest edition (First one in the set of editions for the site)
                            editionToDownload = mApplication.getLatestEdition();
                            if (verifyEdition(editionToDownload)) {
                                commenceEditionDownload(editionToDownload, event);
                            } else {
                                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                    Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                } else {
                                    mViewMaker.rootView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mActivity, mApplication.getString(R.string.errors_noEditionGuid), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                popEventBubble();
                            }
                        }
                    } else {
                        // What if no download URLS available? - NullPointerException
                        try {
                            commenceEditionDownload(editionToDownload, event);
                        }catch(NullPointerException e) {
                            Toast.makeText(mActivity, mApplication.getString(R.string.errors_noDownloadForEdition), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else {
                // Without a network, the only effect is this toast; the event bubble is not
                // popped.
                Toast.makeText(mActivity, mApplication.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Checks access for the edition's publication and guid first. When access is allowed and the
     * configured app id is "2832", a login is required (a fresh re-login if already logged in,
     * else the login dialog) before reallyCommenceDownload. Any other app id downloads directly.
     * When access is denied, the publication's popup view is opened instead.
     */
    protected void commenceEditionDownload(final PS_Edition editionToDownload, final Event event) {
        try {

            if (mApplication.isAccessAllowed(editionToDownload.pubguid, editionToDownload.editionguid) == true) {
                if (mActivity.getString(R.string.config_appId).equals("2832")) {

                    if (mApplication.isLoggedIn()) {

                        // Re log in as necessary...
                        SharedPreferences prefs = mActivity.getSharedPreferences("login_prefs_file", Activity.MODE_PRIVATE);
                        final String userName = prefs.getString("loginUsername", "");
                        final String passWord = prefs.getString("loginPassword", "");

                        // The progress dialog is created without a title here and handed to the
                        // static login call along with the message text.
                        ProgressDialog mProgressDialog = new ProgressDialog(mActivity);
                        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        // A successful re-login starts the download. A failed one shows an expiry
                        // toast and then the full login dialog, so the user can still download
                        // after signing in.
                        GasEngineerLoginDialog.login(mActivity, userName, passWord, mProgressDialog, "Verifying subsciption", new PS_LoginManager.LoginListener() {
                            @Override
                            public void success() {

                                reallyCommenceDownload(editionToDownload, event);

                            }

                            @Override
                            public void failure(String error) {
                                Toast.makeText(mActivity, "Your access has expired. Please renew your registration and log in again to download editions.", Toast.LENGTH_SHORT).show();


                                showGELoginDialog(editionToDownload, event);

                            }
                        });

                    } else {

                        showGELoginDialog(editionToDownload, event);

                    }
                } else {

                    reallyCommenceDownload(editionToDownload, event);
                }
            } else {
                // If Not subscribed - Open the popup view specified against the selected edition
                String popupViewUrl = mApplication.getPopupView(editionToDownload.pubguid);

                if (StaticUtils.isNotEmptyOrNull(popupViewUrl) == true) {
                    openPopupView(popupViewUrl + "&editionguid=" + editionToDownload.editionguid);
                }
            }
        } catch (NullPointerException ex) {
            // Left to the callers, which report it as "no download for edition"
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the login dialog and starts the download once login succeeds. A failed login leaves
     * the dialog in place and starts nothing.
     */
    private void showGELoginDialog(final PS_Edition editionToDownload, final Event event) {

        final GasEngineerLoginDialog dialog = new GasEngineerLoginDialog();
        dialog.setLoginListener(new PS_LoginManager.LoginListener() {
            @Override
            public void success() {
                // The download is started before the dialog is removed. The removal below must
                // mirror how the dialog was shown: dismiss on tablets, and a fragment removal on
                // handsets.
                reallyCommenceDownload(editionToDownload, event);
                if (mApplication.isTablet()) {
                    dialog.dismiss();
                } else {
                    FragmentTransaction trans = mActivity.getSupportFragmentManager().beginTransaction();
                    trans.remove(dialog).commit();
                }
            }

            @Override
            public void failure(String error) {
            }
        });

        // Tablets get a floating dialog. Handsets add it as a fragment over android.R.id.content,
        // which is why success removes it with a transaction instead of dismiss.
        if (mApplication.isTablet()) {
            dialog.show(mActivity.getSupportFragmentManager(), "login");
        } else {
            // HANDSET - Show the login dialog full screen over the current content
            FragmentTransaction trans = mActivity.getSupportFragmentManager().beginTransaction();
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Putting it on the back stack lets the Back button close the full-screen login
            // without starting any download.
            trans.add(android.R.id.content, dialog).addToBackStack(null).commit();
        }
    }

    /**
     * Hands the edition to the download minion's manager and sets the view state to "downloaded"
     * if the edition is already a downloaded target, or to "downloading" otherwise. Only new
     * downloads are reported to the tracking handler.
     */
    private void reallyCommenceDownload(final PS_Edition editionToDownload, final Event event) {

        // Start download
        if (mViewMaker.downloadMinion.isDownloadedTarget(editionToDownload.editionguid)) {

            // The manager call and the state change always run together on the main thread, posted
            // to the root view when called from another thread.
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                mViewMaker.downloadMinion.downloadManager.downloadEdition(editionToDownload, mApplication);
                mViewMaker.downloadMinion.changeState("downloaded", editionToDownload.editionguid);
            } else {
                mViewMaker.rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        mViewMaker.downloadMinion.downloadManager.downloadEdition(editionToDownload, mApplication);
                        mViewMaker.downloadMinion.changeState("downloaded", editionToDownload.editionguid);
                    }
                });
            }

        } else {

            // Download the selected edition
            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                mViewMaker.downloadMinion.downloadManager.downloadEdition(editionToDownload, mApplication);
                mViewMaker.downloadMinion.changeState("downloading", editionToDownload.editionguid);
            } else {
                mViewMaker.rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        mViewMaker.downloadMinion.downloadManager.downloadEdition(editionToDownload, mApplication);
                        mViewMaker.downloadMinion.changeState("downloading", editionToDownload.editionguid);
                    }
                });
            }

            // Track Download using Omniture
            if (mApplication.enableOmnitureTracking == true) {
                if ((mApplication.mOmnitureHandler != null) && (mApplication.mOmnitureHandler.mOmnitureConfig != null)) {
                    HashMap<String, Object> omnitureMap = mApplication.mOmnitureHandler.convertParams(event.params);
                    if (omnitureMap != null) {
                        omnitureMap.put("edition", editionToDownload);
                        omnitureMap.put("pageName", ((BasicActivity) mActivity).omniture_pageName);
                        mApplication.mOmnitureHandler.triggerEvent(mApplication, "editionDownload", omnitureMap);
                    }
                }
            }
        }
        // Runs immediately, so when the download was posted from another thread the bubble pops
        // before the posted runnable has executed.
        popEventBubble();
    }

    /**
     * An edition passes only with non-empty guid, pubguid, name, pubName and date plus non-null
     * pages; url is not checked. A null edition throws inside the try and yields false.
     */
    protected boolean verifyEdition(PS_Edition editionToDownload) {
        try {
            if (StaticUtils.isNotEmptyOrNull(editionToDownload.editionguid)
                    && StaticUtils.isNotEmptyOrNull(editionToDownload.pubguid)
                    && StaticUtils.isNotEmptyOrNull(editionToDownload.name)
                    && StaticUtils.isNotEmptyOrNull(editionToDownload.pubName)
                    && StaticUtils.isNotEmptyOrNull(editionToDownload.date)
                    && (editionToDownload.pages != null)) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Asks for confirmation first. Yes deletes the edition and pops the event bubble. No, or
     * cancelling the dialog, only reloads the template.
     */
    public void confirmDeleteEdition(final String publicationGuid, final String editionGuid) {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            try {
                                // Delete Edition, and update the issue state
                                deleteEdition(publicationGuid, editionGuid);
                                popEventBubble();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            try {
                                // Clearing isReady before loadTemplate(false) makes the view maker
                                // rebuild its layout, so the view returns to its normal state
                                // after the user declines.
                                mViewMaker.isReady = false;
                                mViewMaker.loadTemplate(false);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            break;
                    }
                }
            };

            String title = mApplication.getString(R.string.dialogs_deleteEdition_title);
            String message = mApplication.getString(R.string.dialogs_deleteEdition_message);
            String yes = mApplication.getString(R.string.str_yes);
            String no = mApplication.getString(R.string.str_no);
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(title).setMessage(message)
                    .setPositiveButton(yes, dialogClickListener)
                    .setNegativeButton(no, dialogClickListener);
            // Cancelling with Back or a tap outside behaves the same as pressing No.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mViewMaker.isReady = false;
                    mViewMaker.loadTemplate(false);
                }
            });
            builder.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes each guid, then reloads the template and layouts once for the whole batch. An empty
     * list only reloads; a null list throws inside the try and is printed.
     */
    public void deleteEditions(String publicationGuid, ArrayList<String> editionGuids) {
        try {
            for (String editionGuid : editionGuids) {
                // Delete Edition, and update the issue state
                deleteSingleEdition(publicationGuid, editionGuid);
            }
            mViewMaker.isReady = false;
            mViewMaker.loadTemplate(false);
            mApplication.updateLayouts();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Single-edition version of deleteEditions, with the same reload steps after the delete.
     */
    public void deleteEdition(String publicationGuid, String editionGuid) {
        try {
            // Delete Edition, and update the issue state
            deleteSingleEdition(publicationGuid, editionGuid);
            mViewMaker.isReady = false;
            mViewMaker.loadTemplate(false);
            mApplication.updateLayouts();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the edition from the download manager on the caller's thread, then deletes its files
     * on a new background thread. The callers' template reload therefore does not wait for the
     * files to go.
     */
    private void deleteSingleEdition(final String publicationGuid, final String editionGuid) {
        try {
            mApplication.getDownloadManager().deleteEdition(editionGuid);

            Thread deleteThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        // Remove the edition's offline files
                        String offLineStoragePath = mApplication.getFilesDir().toString() + "/pdfs/" + publicationGuid + "/" + editionGuid;
                        File editionDirectory = new File(offLineStoragePath);
                        StaticUtils.deleteRecursive(editionDirectory);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            // The thread is started and never joined, so errors while deleting files are only
            // printed inside it.
            deleteThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resolves the download target the same way download does, reads its progress from the
     * download minion, and gives it to the state minion for the view named target. The event
     * bubble pops whether or not the event carried an identifier.
     */
    public void setProgress(Event event, FeedContent itemData, String target) {
        try {
            if (event.params.containsKey("downloadIdentifier")) {
                // Update the progress
                String downloadTarget = event.params.get("downloadIdentifier");

                // A "%key%" identifier is replaced by that key's value from the item's strings
                // when present. Otherwise the param text itself is the download target.
                if ((itemData != null) && itemData.strings.containsKey(downloadTarget.replace("%",""))) {
                    downloadTarget = itemData.strings.get(downloadTarget.replace("%",""));
                }

                int progress = mViewMaker.downloadMinion.getDownloadProgress(downloadTarget);
                mViewMaker.stateMinion.updateProgressForView(target, progress);
            }
            popEventBubble();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
