/*
 * Customises the SDK search screen with its own layout, edition and archive radio buttons, and a
 * tint colour taken from the arguments. The inherited query field is kept in sync with the text
 * box, and submit runs the inherited doSearch only when the device is online and the query has at
 * least three characters. After the activity is created, a page view goes to the Omniture handler,
 * and each submitted search is reported to the tracking configs and to Omniture. Tapping a result
 * stores the page index, plus the edition guid when it differs, as the activity result and
 * finishes the activity; for one app id this sits behind a login check. buildSearchUrl is
 * overridden to build the query URL.
 */
package com.sollario.infinity.reader.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.GasEngineerLoginDialog;
import com.sollario.infinity.activities.InfinityReaderSearchActivity;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.objectified.infinity.TrackingEvent;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.readersdkv3.activities.sections.reader.search.V3_SearchAdapter;
import com.sollario.readersdkv3.activities.sections.reader.search.V3_Search_Fragment;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResult;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

import java.util.ArrayList;
import java.util.HashMap;

public class InfinitySearchFragment extends V3_Search_Fragment {

    /**
     * This default tint is replaced when the arguments carry "foregroundColor"; if that key maps
     * to null, the tinting block below is skipped entirely.
     */
    protected String foregroundColour = "#777777";
    protected EditText queryText;
    protected RadioButton editionRadioButton;
    protected RadioButton archiveRadioButton;
    protected InfinityApplication mApplication;

    /**
     * Extra key-value pairs that the caller sets before the activity is created; they are merged
     * into the page-view event data.
     */
    public HashMap<String, Object> mOmnitureParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        try
        {
            rootView = inflater.inflate(R.layout.fragment_search, container, false);
            editionRadioButton = (RadioButton)rootView.findViewById(R.id.edition_rb);
            archiveRadioButton = (RadioButton)rootView.findViewById(R.id.archive_rb);

            Bundle bundle = getArguments();
            if(bundle != null)
            {
                if(bundle.containsKey("foregroundColor"))
                {
                    foregroundColour = bundle.getString("foregroundColor");
                }
            }

            rootView.findViewById(R.id.progress_spinner).setVisibility(View.GONE);

            final RadioGroup rg = (RadioGroup) rootView.findViewById(R.id.search_rg);

            Button submitButton = ((Button) rootView.findViewById(R.id.fragment_search_submitButton));
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Offline shows a toast. Online, an empty or too-short query does nothing:
                    // "ab" is ignored and "abc" is searched.
                    if (application.isNetworkAvailable())
                    {
                        if (!TextUtils.isEmpty(query))
                        {
                            if (query.length() > 2)
                            {
                                // The soft keyboard is hidden before searching so it does not
                                // cover the results.
                                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(queryText.getWindowToken(), 0);
                                // The id of the checked radio button is passed to the inherited
                                // doSearch, and then the search is reported.
                                doSearch(rg.getCheckedRadioButtonId());
                                trackSearch();
                            }
                        }
                    }
                    else
                    {
                        Toast.makeText(getActivity(), getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            queryText = ((EditText) rootView.findViewById(R.id.fragment_search_queryText));
            queryText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Copying the text on every keystroke keeps the inherited query current for
                    // the submit handler and for trackSearch.
                    query = queryText.getText().toString();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            if(foregroundColour != null) {
                // Color.parseColor throws IllegalArgumentException on an unparseable string; the
                // catch then makes this method return a null view.
                int foregroundColourInt = Color.parseColor(foregroundColour);
                submitButton.getBackground().setColorFilter(foregroundColourInt, PorterDuff.Mode.SRC_ATOP);

                // ColorStateList uses the first state set that matches. Pressed or checked buttons
                // get white text, and other enabled ones get the tint. A checked radio button is
                // also enabled, so putting state_enabled first would keep its text tinted.
                int[][] states = new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_checked},
                        new int[]{android.R.attr.state_enabled}
                };

                int[] colors = new int[]{
                        Color.parseColor("#FFFFFFFF"),
                        Color.parseColor("#FFFFFFFF"),
                        foregroundColourInt
                };
                ColorStateList colourStateList = new ColorStateList(states, colors);

                editionRadioButton.setTextColor(colourStateList);
                editionRadioButton.getBackground().setColorFilter(foregroundColourInt, PorterDuff.Mode.SRC_ATOP);

                archiveRadioButton.setTextColor(colourStateList);
                archiveRadioButton.getBackground().setColorFilter(foregroundColourInt, PorterDuff.Mode.SRC_ATOP);

                submitButton.setTextColor(colourStateList);
                queryText.getBackground().setColorFilter(foregroundColourInt, PorterDuff.Mode.SRC_ATOP);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            rootView = null;
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        try
        {
            super.onActivityCreated(savedInstanceState);

            // onListItemClick and showGELoginDialog use mApplication, so they depend on this cast
            // having run.
            mApplication = (InfinityApplication) application;

            // A page view is sent only when tracking is enabled and the handler has loaded its
            // config.
            if (mApplication.enableOmnitureTracking && mApplication.mOmnitureHandler != null && mApplication.mOmnitureHandler.mOmnitureConfig != null)
            {
                HashMap<String, Object> data = new HashMap<>();

                if (mOmnitureParams != null && mOmnitureParams.size() > 0)
                {
                    // The caller's parameters go in first, so pageContentType and pageName from
                    // the config overwrite any same-named keys.
                    data.putAll(mOmnitureParams);
                }

                HashMap<String, String> customTypes = mApplication.mOmnitureHandler.mOmnitureConfig.mCustomTypes;

                if (customTypes != null && customTypes.size() > 0)
                {
                    final Object editionPageType = customTypes.get("editionPageType");
                    if (editionPageType instanceof String)
                    {
                        data.put("pageContentType", editionPageType);
                    }

                    Object searchPageName = customTypes.get("readerSearchPageName");
                    if (searchPageName instanceof String)
                    {

                        // The page name is stored on the host activity so that trackSearch can
                        // send it with each search. If the host is not an
                        // InfinityReaderSearchActivity, the cast throws and no page view is sent.
                        InfinityReaderSearchActivity searchActivity = (InfinityReaderSearchActivity) getActivity();
                        searchActivity.omniture_pageName = (String)searchPageName;

                        data.put("pageName", searchPageName);
                    }
                }

                mApplication.mOmnitureHandler.triggerEvent(getActivity(), "pageView", data);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        try
        {
            V3_SearchAdapter thisAdapter = (V3_SearchAdapter) l.getAdapter();
            final PS_SearchResult result = thisAdapter.getItem(position);

            // Only the app whose config_appId matches takes the gated path below.
            if (getActivity().getString(R.string.config_appId).equals("2832")) {
                // editions that are already downloaded open without a login check
                if (application.getDownloadManager().getEditionDataSource().getEdition(result.eid) != null) {
                    handleListItemClick(result);
                } else {
                    // An edition that is not downloaded can be opened only while online.
                    if (PS_HttpUtils.isNetworkAvailable(getActivity())) {
                        if (!mApplication.isLoggedIn()) {
                            showGELoginDialog(result);
                        } else {
                            // The stored credentials default to empty strings when absent. They
                            // are checked through GasEngineerLoginDialog.login behind a progress
                            // dialog: success opens the result, and failure shows a toast and then
                            // the login dialog.
                            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);

                            String userName = sharedPreferences.getString("loginUsername", "");
                            String passWord = sharedPreferences.getString("loginPassword", "");

                            FragmentActivity activity = getActivity();
                            ProgressDialog progressDialog = new ProgressDialog(activity);
                            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                            GasEngineerLoginDialog.login(activity, userName, passWord, progressDialog, "Verifying subsciption", new PS_LoginManager.LoginListener() {
                                @Override
                                public void success() {
                                    handleListItemClick(result);
                                }

                                @Override
                                public void failure(String message) {
                                    Toast.makeText(getActivity(), "Your access has expired. Please renew your registration and log in again to view editions which have not been downloaded.", Toast.LENGTH_SHORT).show();
                                    showGELoginDialog(result);
                                }
                            });
                        }
                    } else {
                        Toast.makeText(getActivity(), "Please go online to open editions which have not been downloaded", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // all other Infinity apps
                handleListItemClick(result);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void showGELoginDialog(final PS_SearchResult result) {
        // On tablets the dialog floats via show(); on phones it is added as a full-screen fragment
        // over android.R.id.content on the back stack. The success handler closes it the matching
        // way: dismiss() on tablets and a remove transaction on phones. Failure leaves the dialog
        // open so the user can retry.
        final GasEngineerLoginDialog dialog = new GasEngineerLoginDialog();
        dialog.setLoginListener(new PS_LoginManager.LoginListener() {
            @Override
            public void success() {
                handleListItemClick(result);
                if (mApplication.isTablet()) {
                    dialog.dismiss();
                } else {
                    getActivity().
                            getSupportFragmentManager().
                            beginTransaction().
                            remove(dialog).
                            commit();
                }
            }

            @Override
            public void failure(String message) {
                // no-op
            } });

        if (mApplication.isTablet()) {
            dialog.show(getActivity().getSupportFragmentManager(), "login");
        } else {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(android.R.id.content, dialog).
                    addToBackStack(null).
                    commit();
        }
    }

    private void handleListItemClick(PS_SearchResult result) {
        Intent returnIntent = new Intent();
        // Search results number pages from 1 while the reader indexes from 0, so pnum 3 returns
        // position 2.
        returnIntent.putExtra("position", result.pnum - 1);

        // A hit in the current edition returns result code 780 with only the position. A hit in
        // another edition returns 781 and adds EDITIONGUID so the caller knows to open it. The
        // inherited editionGuid must be non-null here.
        if(editionGuid.equals(result.eid))
        {
            getActivity().setResult(780, returnIntent);
        } else {
            returnIntent.putExtra("EDITIONGUID", result.eid);
            getActivity().setResult(781, returnIntent);
        }

        finishActivity();
    }

    protected void trackSearch()
    {
        try
        {
            if(application != null)
            {
                // The loop stops at the first config that defines a "search" event. It reports
                // only if that config's provider is "Google Analytics", so any later config is
                // never checked.
                ArrayList<TrackingConfig> trackingConfigs = application.trackingConfigs;
                if (trackingConfigs != null && trackingConfigs.size() > 0)
                {
                    Bundle params = new Bundle();
                    params.putString("SEARCH", query);

                    for (TrackingConfig config : trackingConfigs)
                    {
                        if (config.events != null)
                        {
                            TrackingEvent event = config.events.get("search");
                            if (event != null)
                            {
                                if(config.provider.equals("Google Analytics")) {
                                    TrackingMinion.trackSpecialOnGA(event, params);
                                }
                                break;
                            }
                        }
                    }
                }

                if (application.enableOmnitureTracking && application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null)
                {
                    HashMap<String, Object> data = new HashMap<>();
                    data.put("searchTerm", query);
                    // This reads the page name stored in onActivityCreated; it is null when the
                    // config had no readerSearchPageName.
                    data.put("pageName", ((InfinityReaderSearchActivity)getActivity()).omniture_pageName);

                    application.mOmnitureHandler.triggerEvent(getActivity(), "search", data);
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected String buildSearchUrl(String query, String editionGuid, boolean searchPubArchive) {
        try {
            // Runs of two or more whitespace characters collapse to one space before encoding, so
            // "gas   safety" becomes "gas safety" and then "gas%20safety".
            query = query.replaceAll("\\s{2,}", " ");
            query = Uri.encode(query);
            String searchUrl = "http://search.reader.example/android.aspx" + "?q=" + query
                    + "&eid=" + editionGuid;

            // searchPubArchive chooses between the two scope parameter pairs; the edition guid is
            // sent in both cases.
            if(searchPubArchive) {
                searchUrl += "&t=p&s=epa";
            } else {
                searchUrl += "&t=e&s=pa";
            }

            searchUrl += "&p=0&rp=0&f=360";

            return searchUrl;
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        // Reached only when building the URL throws, for example when query is null.
        return null;
    }
}
