/*
 * Handles reader events from the event minion: it moves or reconfigures an on-screen reader
 * fragment, and it opens an edition in a reader activity. doReaderEvents maps an event's action
 * type to one fragment call and then pops the event bubble. loadDigitalEdition builds a Bundle of
 * edition and publication details from the selected item's strings and the event's params, fills
 * gaps from the application's publications or latest edition, and then either calls launchReader
 * directly or downloads a publication's editions first. launchReader checks access, download state
 * and connectivity, chooses the reader activity, may require a login, and fires a conversion
 * tracking request on a background thread before starting the activity. getViewUrl builds the view
 * URL that launchReader uses when the reader template is not cached.
 */
package com.sollario.infinity.components.viewmaker.minions.eventminion.handlers;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.GasEngineerLoginDialog;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.readersdkv3.activities.sections.reader.V3_Reader_Activity;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.thirdparty.coremetrics.TaggingHttpClient;
import com.sollario.thirdparty.coremetrics.TaggingRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Relies on the fields and helpers inherited from EventHandler_Basic (mApplication, mActivity,
 * mViewMaker, mEventMinion, popEventBubble, startActivity), so it only works once the base handler
 * has been set up with its minion.
 */
public class EventHandler_Reader extends EventHandler_Basic {

    /**
     * Passes the owning minion to the base handler, which is where the shared application,
     * activity and view maker references come from.
     */
    public EventHandler_Reader(EventMinion minion) {
        super(minion);
    }

    /**
     * Dispatches on the event's action type string; an unknown action matches no case, so nothing
     * is called and the bubble is not popped. Any exception, such as a null action type in the
     * string switch or a bad page number, is caught by the outer catch and printed. When that
     * happens, the popEventBubble that follows the failing call in that case is skipped.
     */
    public void doReaderEvents(final ReaderView readerView, FeedContent itemData, Event event, View v) {
        try {
            switch (event.actionType) {
                case "dps mode off":
                    readerView.readerFragment.setDoublePaged(false);
                    popEventBubble();
                    break;
                case "dps mode on":
                    readerView.readerFragment.setDoublePaged(true);
                    popEventBubble();
                    break;
                case "toggle dps mode":
                    // Toggles by reading the fragment's current isDoublePaged field, so the result
                    // depends on the fragment's state at the moment the event arrives.
                    readerView.readerFragment.setDoublePaged(!readerView.readerFragment.isDoublePaged);
                    popEventBubble();
                    break;
                case "jump to page":
                    // Both targets default to 0, which means the first page and first group when
                    // the params are absent.
                    int page = 0;
                    int pageGroup = 0;

                /*
                 * Extract passed in target page from the
                 * event parameters
                 */
                    String paramValue = event.params.get("page");
                    // Integer.parseInt throws NumberFormatException on non-numeric text, which the
                    // outer catch absorbs, so neither the jump nor the bubble pop happens.
                    if (paramValue != null) page = Integer.parseInt(paramValue);

                    paramValue = event.params.get("pageGroup");
                    if (paramValue != null) pageGroup = Integer.parseInt(paramValue);

                    // Event params are one-based and the fragment takes zero-based indexes. For
                    // example, page "5" and pageGroup "2" become jumpToPage(4, 1), while a missing
                    // value or "0" stays 0.
                    if (page != 0) page -= 1;
                    if (pageGroup != 0) pageGroup -= 1;

                /*
                 * Tell the reader to move to the
                 * targeted page
                 */
                    readerView.readerFragment.jumpToPage(page, pageGroup);

                    popEventBubble();
                    break;
                case "left":
                    readerView.readerFragment.moveLeft();
                    popEventBubble();
                    break;
                case "right":
                    readerView.readerFragment.moveRight();
                    popEventBubble();
                    break;
                case "up":
                    readerView.readerFragment.moveUp();
                    popEventBubble();
                    break;
                case "down":
                    readerView.readerFragment.moveDown();
                    popEventBubble();
                    break;
                case "tweet":
                    try {
                        // The intent is only built when urlEncode returns a non-null result; the
                        // encoded text is then parsed as the URI of an ACTION_VIEW intent.
                        String originalMessageEscaped = StaticUtils.urlEncode("");
                        if (originalMessageEscaped != null) {

                        /*
                         * Open the escaped message
						 * as a URL
						 */
                            Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                            i.setData(Uri.parse(originalMessageEscaped));
                            startActivity(i);

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // The bubble is popped in finally, so this case ends the event even when
                        // the activity cannot be started.
                        popEventBubble();
                    }
                    break;
                case "search":
                    readerView.readerFragment.doSearch();
                    popEventBubble();
                    break;
                case "openReaderMenu":
                    readerView.readerFragment.openReaderMenu(v);
                    popEventBubble();
                    break;
                case "showTutorial":
                    readerView.readerFragment.toggleTutorial(true);
                    popEventBubble();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Collects reader details into one Bundle in three passes: item strings, then event params,
     * which overwrite them, then fallbacks from application data. It then chooses a route. With an
     * edition guid it calls launchReader straight away. With only a publication guid it downloads
     * that publication's editions and opens the first. With neither it shows an error toast. Every
     * exception is caught and printed.
     */
    public void loadDigitalEdition(Event event, FeedContent itemData) {
        try {
			 /*
			 * Build the reader bundle to pass to our
			 * intent	
			 */
            Bundle readerBundle = new Bundle();

			 /*
			 * Pass through the strings parsed
			 * from the selected item
			 */
            if (itemData != null && itemData.strings != null && itemData.strings.size() > 0) {
                // Key matching uses startsWith, which is case-sensitive, for the guid and name
                // prefixes, and equalsIgnoreCase for "edition", "publication" and "pagecount". So
                // "editionguid2" and "Edition" both fill EDITIONGUID. When two keys map to the
                // same bundle key, the one seen later in the map's iteration order wins.
                Set<Map.Entry<String, String>> itemStrings = itemData.strings.entrySet();
                for (Map.Entry<String, String> entry : itemStrings) {
                    String type = entry.getKey();
                    String value = entry.getValue();

                    if (type.startsWith("editionguid") || type.equalsIgnoreCase("edition")) {
                        readerBundle.putString("EDITIONGUID", value);
                    } else if (type.equalsIgnoreCase("pagecount")) {
                        readerBundle.putString("pageCount", value);
                    } else if (type.startsWith("publicationguid") || type.equalsIgnoreCase("publication")) {
                        readerBundle.putString("PUBLICATIONGUID", value);
                    } else if (type.startsWith("editionname")) {
                        readerBundle.putString("EDITIONNAME", value);
                    } else if (type.startsWith("publicationname")) {
                        readerBundle.putString("PUBLICATIONNAME", value);
                    } else if (type.startsWith("editiondate")) {
                        readerBundle.putString("editionDate", value);
                    }
                }
            }

			 /*
			 * Look for known strings from the events
			 * parameters
			 */
            Set<Map.Entry<String, String>> eventStrings = event.params.entrySet();

			 /*
			 * Convert any extra params into omniture
			 * params
			 */
            HashMap<String, String> omnitureParams = new HashMap<String, String>();

            // Runs after the item pass, so a matching event param replaces any value taken from
            // the item. A value wrapped as %name% is looked up in the item's strings. For example,
            // "%editionguid%" loses every % sign and becomes the lookup key "editionguid". A
            // missing key yields null, and that null is stored. With no itemData, the literal %…%
            // text is kept and is resolved further down.
            for (Map.Entry<String, String> entry : eventStrings) {
                String type = entry.getKey();
                String value = entry.getValue();

                if (type.startsWith("editionguid") || type.equalsIgnoreCase("edition")) {
                    if (itemData != null) {
                        if (value.startsWith("%") && value.endsWith("%")) {
                            value = value.replace("%", "");
                            value = itemData.strings.get(value);
                        }
                    }
                    readerBundle.putString("EDITIONGUID", value);
                } else if (type.equalsIgnoreCase("pagecount")) {
                    if (itemData != null) {
                        if (value.startsWith("%") && value.endsWith("%")) {
                            value = value.replace("%", "");
                            value = itemData.strings.get(value);
                        }
                    }
                    readerBundle.putString("pageCount", value);
                } else if (type.startsWith("publicationguid") || type.equalsIgnoreCase("publication")) {
                    if (itemData != null) {
                        if (value.startsWith("%") && value.endsWith("%")) {
                            value = value.replace("%", "");
                            value = itemData.strings.get(value);
                        }
                    }
                    readerBundle.putString("PUBLICATIONGUID", value);
                } else if (type.startsWith("editionname")) {
                    if (itemData != null) {
                        if (value.startsWith("%") && value.endsWith("%")) {
                            value = value.replace("%", "");
                            value = itemData.strings.get(value);
                        }
                    }
                    readerBundle.putString("EDITIONNAME", value);
                } else if (type.startsWith("publicationname")) {
                    if (itemData != null) {
                        if (value.startsWith("%") && value.endsWith("%")) {
                            value = value.replace("%", "");
                            value = itemData.strings.get(value);
                        }
                    }
                    readerBundle.putString("PUBLICATIONNAME", value);
                } else if (type.startsWith("editiondate")) {
                    if (itemData != null) {
                        if (value.startsWith("%") && value.endsWith("%")) {
                            value = value.replace("%", "");
                            value = itemData.strings.get(value);
                        }
                    }
                    readerBundle.putString("editionDate", value);
                } else if (type.startsWith("omniture_")) {
                    // split("_")[1] keeps only the second segment, so "omniture_prop_5" becomes
                    // key "prop". These values are never run through the %name% lookup.
                    omnitureParams.put(type.split("_")[1], value);
                }
            }

			 /*
			 * See if there are params that should be
			 * sent in the events
			 */
            if (omnitureParams.size() > 0) {
                // Added only when there is at least one entry, so the reader sees no
                // omnitureParams key at all when the event has none.
                readerBundle.putSerializable("omnitureParams", omnitureParams);
            }

			 /*
			 * Is the reader meant to open to a particular
			 * page?
			 */
            readerBundle.putInt("pageNumber", 0);

			 /*
			 * Check publication guid exists
			 */
            String publicationGuid = readerBundle.getString("PUBLICATIONGUID");
            // When no publication guid was given, only the bundle gets the application default.
            // The local publicationGuid keeps its empty value, so the edition fallback below takes
            // its "no publication" branch and uses the latest edition.
            if (!StaticUtils.isNotEmptyOrNull(publicationGuid)) {
				/*
				 * No Publication Guid passed!
				 */
                readerBundle.putString("PUBLICATIONGUID", mApplication.defaultPublication);
            } else {
				/*
				 * Is the publication guid a view param?
				 */
                if (publicationGuid.startsWith("%") && publicationGuid.endsWith("%")) {
					 /*
					 * Convert to live data
					 */
                    if (itemData != null) {
                        publicationGuid = itemData.strings.get(publicationGuid.replace("%", ""));
                    } else {
                        PS_Edition lastEdition = mApplication.getLatestEdition();
                        if (lastEdition != null) publicationGuid = lastEdition.pubguid;
                    }
                    readerBundle.putString("PUBLICATIONGUID", publicationGuid);
                }
            }

			 /*
			 * Check edition guid exists
			 */
            String editionGuid = readerBundle.getString("EDITIONGUID");
            // Resolves the edition guid. If it is absent, the first edition of the matching known
            // publication is used, or the latest edition when there is no publication guid. If it
            // is a %name% placeholder, it is resolved the same way as the publication guid above.
            if (!StaticUtils.isNotEmptyOrNull(editionGuid)) {
				/*
				 * No Edition Guid passed! Look for
				 * edition within the publication?
				 */
                if (StaticUtils.isNotEmptyOrNull(publicationGuid)) {
					 /*
					 * Yes Publication Guid exists, so
					 * look for an edition to open
					 */
                    PS_Publication thisPublication = null;
                    // Exact, case-sensitive guid match against the publications the application
                    // already holds. A publication that is not in this list leaves thisPublication
                    // null, and editionGuid stays empty.
                    for (PS_Publication publication : mApplication.publications) {
                        if (publication.guid.equals(publicationGuid)) {
                            thisPublication = publication;
                            break;
                        }
                    }

                    if (thisPublication != null && thisPublication.editions != null &&
                            thisPublication.editions.size() > 0) {
						/*
						 * This publication is known and has
						 * editions, we'll grab an edition to view!
						 */
                        PS_Edition pubEdition = thisPublication.editions.get(0);

						/*
						 * Parse in the details that
						 * should allow the reader
						 * to open the edition
						 * (rather than to the edition
						 * selection screen)
						 */
                        readerBundle.putString("EDITIONGUID", pubEdition.editionguid);
                        // All six details are overwritten together so the bundle describes a
                        // single edition, even if some fields came from params that named another
                        // one.
                        readerBundle.putString("pageCount", pubEdition.pages);
                        readerBundle.putString("PUBLICATIONGUID", pubEdition.pubguid);
                        readerBundle.putString("EDITIONNAME", pubEdition.name);
                        readerBundle.putString("PUBLICATIONNAME", pubEdition.pubName);
                        readerBundle.putString("editionDate", pubEdition.date);

						/*
						 * Set the edition guid
						 */
                        editionGuid = pubEdition.editionguid;
                    }
                } else {
					/*
					 * No Publication Guid also exists, launch the app's latest available edition!
					 */
                    PS_Edition editionToOpen = mApplication.getLatestEdition();
                    if (editionToOpen != null) {
						/*
						 * Parse in the guid
						 */
                        editionGuid = editionToOpen.editionguid;
                        readerBundle.putString("EDITIONGUID", editionGuid);
                    }
                }
            } else {
				/*
				 * Is the edition guid a view param?
				 */
                if (editionGuid.startsWith("%") && editionGuid.endsWith("%")) {
					 /*
					 * Convert to live data
					 */
                    if (itemData != null) {
                        editionGuid = itemData.strings.get(editionGuid.replace("%", ""));
                    } else {
                        PS_Edition lastEdition = mApplication.getLatestEdition();
                        if (lastEdition != null) editionGuid = lastEdition.editionguid;
                    }
                    readerBundle.putString("EDITIONGUID", editionGuid);
                }
            }

			 /*
			 * If we have an edition
			 */
            if (StaticUtils.isNotEmptyOrNull(editionGuid)) {
				/*
				 * See if the other details are parsed
				 * and if they are not then check
				 * stored editions!
				 */
                publicationGuid = readerBundle.getString("PUBLICATIONGUID");
                String editionName = readerBundle.getString("EDITIONNAME");
                String editionDate = readerBundle.getString("editionDate");
                String pubName = readerBundle.getString("PUBLICATIONNAME");
                PS_Edition pubEdition = null;
	        
	        /*
	         * Look through the known editions
	         * of this publication
	         */
                for (PS_Publication thisPublication : mApplication.publications) {
                    if (thisPublication.guid.equals(publicationGuid)) {
                        for (PS_Edition thisEdition : thisPublication.editions) {
                            if (thisEdition.editionguid.equals(editionGuid)) {
                                pubEdition = thisEdition;
                                break;
                            }
                        }
                    }
                }

				/*
				 * Set any fields that were not parsed from the
				 * view url?
				 */
                if (!StaticUtils.isNotEmptyOrNull(editionName) && pubEdition != null) {
                    readerBundle.putString("EDITIONNAME", pubEdition.name);
                }

                if (!StaticUtils.isNotEmptyOrNull(editionDate) && pubEdition != null) {
                    readerBundle.putString("editionDate", pubEdition.date);
                }

                if (!StaticUtils.isNotEmptyOrNull(pubName) && pubEdition != null) {
                    readerBundle.putString("PUBLICATIONNAME", pubEdition.pubName);
                }

				/*
				 * Launch the reader!
				 */
                launchReader(publicationGuid, editionGuid, readerBundle);
            } else if (StaticUtils.isNotEmptyOrNull(publicationGuid)) {
				/*
				 * Only a publication guid was provided -
				 * we'll need to download its editions
				 * and then launch the first
				 * edition within it!
				 */
                mViewMaker.showProgressDialog(true, null,
                        mApplication.getString(R.string.dialogs_progressDownloadingEdition));
                // The callbacks may run off the main thread, which is why each toast below checks
                // the current Looper and posts to the root view when it is not on the UI thread.
                Listeners.EditionsListener editionsListener = new Listeners.EditionsListener() {

                    @Override
                    public void complete(ArrayList<PS_Edition> totalEditions) {
                        try {

                            mViewMaker.showProgressDialog(false, null, null);

                            if (totalEditions != null && totalEditions.size() > 0) {
					    	/*
					    	 * Show the publication
					    	 */
                                PS_Edition pubEdition = totalEditions.get(0);

					    	/*
					    	 * Store the details that will be passed
					    	 * to the launched reader activity
					    	 */
                                Bundle readerBundle = new Bundle();
                                readerBundle.putString("EDITIONGUID", pubEdition.editionguid);
                                readerBundle.putString("pageCount", pubEdition.pages);
                                readerBundle.putString("PUBLICATIONGUID", pubEdition.pubguid);
                                readerBundle.putString("EDITIONNAME", pubEdition.name);
                                readerBundle.putString("PUBLICATIONNAME", pubEdition.pubName);
                                readerBundle.putString("editionDate", pubEdition.date);

					    	/*
					    	 * Launch the reader!
					    	 */
                                launchReader(pubEdition.pubguid, pubEdition.editionguid, readerBundle);
                            } else {

					    	/*
					    	 * There were no editions found for this
					    	 * publication?
					    	 */
                                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                    Toast.makeText(EventHandler_Reader.this.mActivity,
                                            mApplication.getString(R.string.errors_noEditionGuid),
                                            Toast.LENGTH_SHORT).show();
                                } else {
					    		
					    		/*
					    		 * Pop UI onto UI thread to
					    		 * handle user feedback
					    		 */
                                    mViewMaker.rootView.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            Toast.makeText(EventHandler_Reader.this.mActivity,
                                                    mApplication.getString(R.string.errors_noEditionGuid),
                                                    Toast.LENGTH_SHORT).show();
                                        }

                                    });
                                }

					    	/*
					    	 * Cancel the event
					    	 * as no edition
					    	 * could be found
					    	 */
                                popEventBubble();
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void failed() {
                        try {

                            //There was an error downloading the data!
                            mViewMaker.showProgressDialog(false, null, null);
                            if (Looper.getMainLooper().equals(Looper.myLooper())) {
                                Toast.makeText(EventHandler_Reader.this.mActivity,
                                        mApplication.getString(R.string.errors_noEditionGuid),
                                        Toast.LENGTH_SHORT).show();
                            } else {
					    		
					    	/*
					    	 * Pop UI onto UI thread to
					    	 * handle user feedback
					    	 */
                                mViewMaker.rootView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toast.makeText(EventHandler_Reader.this.mActivity,
                                                mApplication.getString(R.string.errors_noEditionGuid),
                                                Toast.LENGTH_SHORT).show();
                                    }

                                });
                            }

				    	/*
				    	 * Cancel the event
				    	 * as the editions
				    	 * could not be loaded
				    	 */
                            popEventBubble();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                };

                // Returns at once; the outcome arrives only through complete or failed, and the
                // bubble is popped there on the error paths and inside launchReader on success.
                mApplication.downloadEditions(editionsListener, publicationGuid);

            } else {
			
			/*
			 * No edition or publication guid passed
			 */
                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                    Toast.makeText(mActivity,
                            mApplication.getString(R.string.errors_noEditionGuid),
                            Toast.LENGTH_SHORT).show();
                } else {
		    		
		    		/*
		    		 * Pop UI onto UI thread to
		    		 * handle user feedback
		    		 */
                    mViewMaker.rootView.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(EventHandler_Reader.this.mActivity,
                                    mApplication.getString(R.string.errors_noEditionGuid),
                                    Toast.LENGTH_SHORT).show();
                        }

                    });
                }

                popEventBubble();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decides whether the edition may be opened and how. It opens when there is an active
     * subscription, or a downloaded copy with downloads allowed, or free preview pages. Otherwise,
     * when online, it shows the publication's popup view or the subscriptions screen, and when
     * offline it shows a toast. Every exception is caught and printed.
     */
    protected void launchReader(final String pubGuid, final String eGuid, final Bundle readerBundle) {
        try {

		/*
		 * Check if downloaded issues
		 * may be opened
		 */
            boolean readerAllowed = mActivity.getResources().getBoolean(R.bool.buildFlag_reader_allowAccessByDownload);
            boolean isDownloaded;
            boolean isActiveSubscription = mApplication.isAccessAllowed(pubGuid, eGuid);
            isDownloaded = mViewMaker.downloadMinion.isDownloadedTarget(eGuid);
            boolean hasInternet = mApplication.isNetworkAvailable();

            // When payments are enabled, a user who has neither granted accounts permission nor
            // logged in is treated as having no subscription, whatever isAccessAllowed returned.
            if (mActivity.getResources().getBoolean(R.bool.uses_payments)) {
                if (!mApplication.hasGrantedAccountsPermission && !mApplication.isLoggedIn()) {
                    isActiveSubscription = false;
                }
            }

            // A non-empty freePages string opens the reader for anyone; later such users get a
            // page limit instead of full access.
            if (isActiveSubscription == true || (readerAllowed == true && isDownloaded == true)
                    || !TextUtils.isEmpty(mApplication.freePages)) {

                // Offline with no local copy means there is nothing to read. The toast is shown,
                // but the bubble is still popped below.
                if (hasInternet == false && isDownloaded == false) {
                    Toast.makeText(mActivity, mApplication.getString(R.string.errors_notDownloaded), Toast.LENGTH_SHORT).show();
                } else {

                    if (mApplication.pageIndex.containsKey(pubGuid + "." + eGuid)) {
                    }

                    Intent intent;
                    // A configured reader view id selects the template-driven reader activity;
                    // without one, the SDK's V3 reader activity is used.
                    if (mApplication.readerViewId != null) {
                        intent = new Intent(mActivity, InfinityReaderActivity.class);
                        intent.putExtra("templateName", mViewMaker.template.templateName);

				 /*
				  * is not subscribed and has a pagelimit, pass back value
				  */
                        if (!TextUtils.isEmpty(mApplication.freePages) && !isActiveSubscription) {
                            readerBundle.putString("pageLimit", mApplication.freePages);
                            readerBundle.putBoolean("loggedIn", mApplication.isLoggedIn());
                        }

                        // A cached template is opened by its id. Otherwise, online, the id is
                        // taken from the built URL. Offline, a toast is shown and the intent is
                        // still started below without either extra.
                        if (mApplication.cachedTemplates.get(mApplication.readerViewId) != null) {
                            intent.putExtra("viewId", mApplication.readerViewId);
                        } else {
                            if (mApplication.isNetworkAvailable()) {
                                String url = getViewUrl(mApplication.readerViewId);
                                if (url.startsWith("http://")) {
                                    String startString = "viewid=";
                                    String endString = "&";
                                    int viewIdIndex = url.indexOf(startString);
                                    int viewIdEnd = url.indexOf(endString, viewIdIndex + 1);
                                    url = url.substring(viewIdIndex + startString.length(), viewIdEnd);
                                }
                                intent.putExtra("viewIdDownload", url);
                            } else {
                                Toast.makeText(mActivity, mApplication.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
                            }

                        }
                    } else {
                        intent = new Intent(mActivity, V3_Reader_Activity.class);
                    }

			/*
			 * Pass the reader details to the launched activity
			 */
                    intent.putExtra("readerBundle", readerBundle);


                    // Only for the configured app id "2832": an edition the download manager
                    // already knows opens directly. Otherwise an online user must pass a login
                    // check first, and an offline user is told to go online.
                    String app_id = mActivity.getString(R.string.config_appId);
                    if (app_id.equals("2832")) {
                        PS_Edition edition = mApplication.getDownloadManager().getEditionDataSource().getEdition(eGuid);
                        if (edition != null) {
                            trackEditionForCoreMetrics(readerBundle);
                            startActivity(intent);
                        } else if (PS_HttpUtils.isNetworkAvailable(mActivity)) {
                            if (!mApplication.isLoggedIn()) {
                                showGELoginDialog(readerBundle, intent);
                            } else {
                                // Logs in again with the credentials stored in the login
                                // preferences (mode 0 is private to the app). Success tracks and
                                // opens the reader; failure shows a toast and falls back to the
                                // interactive login dialog.
                                SharedPreferences sharedPref = mActivity.getSharedPreferences("login_prefs_file", 0);
                                String userName = sharedPref.getString("loginUsername", "");
                                String passWord = sharedPref.getString("loginPassword", "");
                                ProgressDialog progressDialog = new ProgressDialog(mActivity);
                                progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                final Intent loginIntent = intent;
                                GasEngineerLoginDialog.login(mActivity, userName, passWord, progressDialog, "Verifying subsciption", new PS_LoginManager.LoginListener() {
                                    public void success() {
                                        trackEditionForCoreMetrics(readerBundle);
                                        startActivity(loginIntent);
                                    }

                                    public void failure(String message) {
                                        Toast.makeText(mActivity, "Your access has expired. Please renew your registration and log in again to open editions.", Toast.LENGTH_SHORT).show();
                                        showGELoginDialog(readerBundle, loginIntent);
                                    }
                                });
                            }
                        } else {
                            Toast.makeText(mActivity, "Please go online to open editions which have not been downloaded", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        trackEditionForCoreMetrics(readerBundle);
                        startActivity(intent);
                    }
                }

                //Clear event bubble
                popEventBubble();
            } else if (hasInternet == true) {
                // Get popup view and open it.
                String url = mApplication.getPopupView(pubGuid);
                if (StaticUtils.isNotEmptyOrNull(url) == true) {
                    if (mApplication.isLoggedIn()) {
                        mEventMinion.mDispatcher.mHandlerUser.openSubscriptions();
                    } else {
                        openPopupView(url + "&editionguid=" + eGuid);
                    }
                }
            } else {
                Toast.makeText(mActivity, mApplication.getString(R.string.errors_noBuyingOffline), Toast.LENGTH_SHORT).show();
                popEventBubble();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the login dialog fragment. On a tablet it appears as a floating dialog; on a phone it
     * is added over android.R.id.content and put on the back stack. On success it tracks the
     * edition, starts the reader and removes the dialog the same way it was shown. Failure does
     * nothing, so the dialog stays open for another try.
     */
    private void showGELoginDialog(final Bundle readerBundle, final Intent intent) {
        final GasEngineerLoginDialog dialog = new GasEngineerLoginDialog();
        dialog.setLoginListener(new PS_LoginManager.LoginListener() {

            @Override
            public void success() {
                trackEditionForCoreMetrics(readerBundle);
                startActivity(intent);
                if (mApplication.isTablet()) {
                    dialog.dismiss();
                } else {
                    mActivity.getSupportFragmentManager().beginTransaction().remove(dialog).commit();
                }
            }

            @Override
            public void failure(String message) {
            }
        });
        if (mApplication.isTablet()) {
            dialog.show(mActivity.getSupportFragmentManager(), "login");
        } else {
            FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(android.R.id.content, dialog).addToBackStack(null).commit();
        }
    }

    /**
     * Sends the conversion request on a new thread so the network call stays off the UI thread. It
     * only fires when the current template name equals the download label, ignoring case. A null
     * edition name makes replace throw; the inner catch absorbs that, and nothing is sent.
     */
    protected void trackEditionForCoreMetrics(final Bundle readerBundle) {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {

                    try {
                        if (mViewMaker != null &&
                                mViewMaker.template != null &&
                                !TextUtils.isEmpty(mViewMaker.template.templateName)) {

                            //only track when download button has been selected
                            String templateName = mViewMaker.template.templateName;
                            String downloadTemplateName = mActivity.getString(R.string.cm_download_label);
                            if (templateName.equalsIgnoreCase(downloadTemplateName)) {

                                // Builds the page name as site id, "|", then the clicked label
                                // with %%editionName%% replaced, uppercased and URI-encoded. For
                                // example, site "S1", label "Clicked %%editionName%%" and edition
                                // "June" give "S1|CLICKED JUNE", which is sent as
                                // "S1%7CCLICKED%20JUNE".
                                String cm_pageName = mApplication.coreMetrics_siteId + "|" + mActivity.getString(R.string.cm_download_clickedLabel);
                                String editionName = readerBundle.getString("EDITIONNAME");
                                cm_pageName = cm_pageName.replace("%%editionName%%", editionName).toUpperCase();
                                cm_pageName = Uri.encode(cm_pageName);

                                String cm_clickedCategory = mActivity.getString(R.string.cm_download_clickedCategory);
                                cm_clickedCategory = cm_clickedCategory.toUpperCase();
                                cm_clickedCategory = Uri.encode(cm_clickedCategory);

                                String clickedValue = "2";//signedupclicked
                                String cumulativeOrderValue = "0";//cumulative order value
                                TaggingRequest request = TaggingHttpClient.getInstance().createRequest(mActivity);
                                request.fireConversionEvent(cm_pageName, cm_clickedCategory, clickedValue, cumulativeOrderValue, mApplication.coreMetrics_userId);

                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            thread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the view URL from the configured DNS root, or uses viewid itself when it starts with
     * "http". It then appends any missing width, height, uuid, android and versionid parameters,
     * or fills their {…} tokens when they are already present. For example, viewid "42" and app id
     * "7" give root +
     * "/API/get_sub_project.aspx?viewid=42&appid=7&width=0&height=0&android=<package>&versionid=<version>",
     * plus a uuid when an account id exists. Any exception returns "".
     */
    protected String getViewUrl(String viewid) {
        String url = "";
        try {
            url = mApplication.getString(R.string.dns_root) + "/API/get_sub_project.aspx?";

            url += "viewid=" + viewid + "&appid=" + mApplication.getString(R.string.config_appId);
            if (viewid != null && viewid.startsWith("http")) url = viewid;

		/*
		 * If blank - set a default height and width
		 */
            if (url.contains("width=") == false) {
                // A size of 0 is appended only when the URL carries no width or height of its own.
                url += "&width=0";
            }
            if (url.contains("height=") == false) {
                url += "&height=0";
            }
            // The uuid is handled only when an account id exists. The check looks for "&uuid="
            // with its ampersand, so a uuid that is the first query parameter is not detected and
            // a second one is appended.
            if (!mApplication.getAccountId().equals("")) {
                if (url.contains("&uuid=") == false) {
                    url += "&uuid=" + mApplication.getAccountId();
                } else {
                    // A URL that already carries uuid gets its {ACCOUNT_ID} token filled instead
                    // of a duplicate parameter; the android and versionid blocks below follow the
                    // same append-or-replace rule.
                    url = url.replace("{ACCOUNT_ID}", mApplication.getAccountId());
                }
            }
            if (url.contains("android=") == false) {
                url += "&android=" + mApplication.getPackageName();
            } else {
                url = url.replace("{PACKAGE_NAME}", mApplication.getPackageName());
            }

            if (url.contains("&versionid=") == false) {
                url += "&versionid=" + StaticUtils.getAppVersion(mActivity);
            } else {
                url = url.replace("{VERSIONID}", StaticUtils.getAppVersion(mActivity));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            url = "";
        }
        return url;
    }

}
