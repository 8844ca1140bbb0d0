/*
 * Downloads the list of popover stubs for one edition and shows them in a ViewPager with previous
 * and next buttons and an "N of M" counter. It also sends a tracking event once the popover on the
 * selected page has loaded. onCreateView binds the views; onActivityCreated reads the arguments,
 * builds the download URL and the listeners, and calls downloadPopoversList. The retriever's
 * callback passes the text to parsePopoverList, which calls loadStubs to install the adapter and
 * pick the start page. The load callbacks store popovers in mPopovers by position, and
 * hasTrackedCurrent, mPreviousPage and onStartingPage let each page selection be tracked at most
 * once, together with its direction.
 */
package com.sollario.infinity.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.BasicActivity;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.adapters.PopoverAdapter;
import com.sollario.infinity.reader.objectified.Popover;
import com.sollario.infinity.reader.objectified.PopoverStub;
import com.sollario.infinity.reader.parser.PopoverListParser;
import com.sollario.infinity.utils.StaticUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ReaderPopoverFragment extends BasicFragment {
    public static final String TAG = ReaderPopoverFragment.class.getSimpleName();

    /**
     * Keys of the arguments Bundle read in onActivityCreated; ARGS_PARENT_PAGE is used instead as
     * the extra key of the result Intent built in canGoBack.
     */
    public static final String ARGS_PARENT_PAGE = "parentPage";
    public static final String ARGS_SHOW_TOOLBAR = "showTopToolBar";
    public static final String ARGS_STARTING_ID = "startingId";
    public static final String ARGS_CACHE_PATH = "cachePath";
    public static final String ARGS_EDITIONGUID = "editionGuid";
    public static final String ARGS_OMNITURE = "omnitureParams";
    public static final String ARGS_SECTIONS = "editionSections";

    /**
     * Set in downloadPopoversList and nulled after the retriever is told whether the file parsed,
     * so that report is made at most once per retriever.
     */
    protected PS_HttpRetrieverV25 mDownloader;
    protected PS_HttpRetrieverV25.HttpRetrieverListenerV25 mPopoverListListener;
    protected Listeners.PopoverLoadedListener loadedListener;

    protected String mDownloadUrl;
    protected String mCacheFolder;

    protected ProgressBar mLoadingSpinner;
    protected TextView mPopoverCount;
    protected Button mButtonNext;
    protected Button mButtonPrevious;
    protected ViewPager mPager;
    protected String mStartingId;
    protected String mEditionGuid;

    /**
     * Replaced only by a non-empty parsed list, so a later empty result leaves the pages already
     * shown in place.
     */
    protected ArrayList<PopoverStub> mPopoverStubs;
    /**
     * Keyed by pager position and filled by loadedListener; updatePage reads it to track a page
     * whose popover loaded before that page was selected.
     */
    protected SparseArray<Popover> mPopovers;
    protected PopoverAdapter mPagerAdapter;
    protected ViewPager.OnPageChangeListener mPageChangeListener;
    protected HashMap<String, Object> mOmnitureParams;
    protected View mFakeToolbar;

    /**
     * True until the first tracking event is built, which is then labelled "firstPopover" rather
     * than next or previous.
     */
    protected boolean onStartingPage = true;
    /**
     * Pager position at the last tracking event; -1 before any, and compared with the current item
     * to pick the navigation direction.
     */
    protected int mPreviousPage = -1;
    /**
     * Reset on every page selection and set once an event is built for the current item, so
     * repeated load callbacks do not track the same page twice.
     */
    protected boolean hasTrackedCurrent = false;

    /**
     * Entries of the form "name:startPage" from ARGS_SECTIONS, used only to find a channel in
     * trackPopoverLoaded.
     */
    protected ArrayList<String> sections;

    @Override
    protected int getLayout() {
        return R.layout.fragment_reader_popoverlist;
    }

    /**
     * Looks up the pager, spinner, counter and buttons in the view the base class inflates from
     * getLayout. Any exception, such as a missing close button, is caught and null is returned, so
     * the fragment then shows no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View foundView = null;
        try {
            foundView = super.onCreateView(inflater, container, savedInstanceState);
            {
                mFakeToolbar = foundView.findViewById(R.id.pseudoToolbar);
                mPager = (ViewPager) foundView.findViewById(R.id.reader_popover_viewPager);
                mLoadingSpinner = (ProgressBar) foundView.findViewById(R.id.reader_popover_loadingSpinner);
                mPopoverCount = (TextView) foundView.findViewById(R.id.reader_popover_countText);
                mButtonNext = (Button) foundView.findViewById(R.id.reader_popover_buttonNext);
                mButtonPrevious = (Button) foundView.findViewById(R.id.reader_popover_buttonPrevious);
            }
            final View closeButton = foundView.findViewById(R.id.close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing goes through the activity's normal back handling rather than
                    // removing the fragment directly.
                    getActivity().onBackPressed();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            foundView = null;
        }
        return foundView;
    }

    /**
     * Reads the arguments, prepares tracking parameters and listeners, and starts the download.
     * With no arguments, or no edition GUID, no listener is set and nothing is downloaded, so the
     * pager stays empty.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
            {
                // Created before the download starts, so it exists before any loadedListener
                // callback can write to it.
                mPopovers = new SparseArray<>();
            }
            Bundle bundle = getArguments();
            if (bundle != null) {
                // The toolbar is only ever made visible here and never hidden, so its default
                // state comes from the layout.
                if (mFakeToolbar != null) {
                    boolean showToolBar = bundle.getBoolean(ARGS_SHOW_TOOLBAR, false);
                    if (showToolBar) {
                        mFakeToolbar.setVisibility(View.VISIBLE);
                    }
                }
                // The map taken from the arguments is changed in place; the custom page type and
                // page name are added to it, and the page name is also kept on the activity
                // because trackPopoverLoaded reads it from there.
                Object oms = bundle.getSerializable(ARGS_OMNITURE);
                if (oms instanceof HashMap) {
                    if (application.enableOmnitureTracking) {
                        if (application.mOmnitureHandler != null) {
                            if (application.mOmnitureHandler.mOmnitureConfig != null) {
                                mOmnitureParams = (HashMap<String, Object>) oms;
                                HashMap<String, String> customTypes = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes;
                                if (customTypes != null && customTypes.size() > 0) {
                                    Object customType = customTypes.get("editionPopOverPageType");
                                    if (customType instanceof String) {
                                        mOmnitureParams.put("pageContentType", customType);
                                    }
                                    customType = customTypes.get("editionPopOverPageName");
                                    if (customType instanceof String) {
                                        BasicActivity basicActivity = (BasicActivity) getActivity();
                                        basicActivity.omniture_pageName = (String) customType;
                                        mOmnitureParams.put("pageName", customType);
                                    }
                                }
                            }
                        }
                    }
                }
                Object toSplit = bundle.getStringArrayList(ARGS_SECTIONS);
                // The instanceof check also rejects null, which getStringArrayList returns when
                // the key is absent.
                if (toSplit instanceof ArrayList) {
                    sections = (ArrayList<String>) toSplit;
                }
                // The URL comes from two string resources; the "{EDITION_GUID}" placeholder is
                // filled in below only when an edition GUID is present.
                mDownloadUrl = getString(R.string.dns_root) + getString(R.string.urls_readerPopovers);
                boolean shouldUseFileId = getResources().getBoolean(R.bool.buildFlag_reader_shouldUseFileIdForPopovers);
                if (shouldUseFileId) {
                    mDownloadUrl += "&sdk_based=true";
                }
                // mCacheFolder keeps its previous value (null on a new fragment) when the argument
                // is empty.
                String cache = bundle.getString(ARGS_CACHE_PATH);
                if (!TextUtils.isEmpty(cache)) {
                    mCacheFolder = cache;
                }
                String edition = bundle.getString(ARGS_EDITIONGUID);
                if (!TextUtils.isEmpty(edition)) {
                    mEditionGuid = edition;
                    mDownloadUrl = mDownloadUrl.replace("{EDITION_GUID}", mEditionGuid);
                    String starting = bundle.getString(ARGS_STARTING_ID);
                    if (!TextUtils.isEmpty(starting)) {
                        mStartingId = starting;
                    }
                    {
                        // Moves back one page with animation, and only after stubs are loaded and
                        // when the pager is not on its first item.
                        mButtonPrevious.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (mPopoverStubs != null && mPager != null && mPager.getCurrentItem() > 0) {
                                        mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                        // Moves forward one page once stubs have been loaded.
                        mButtonNext.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    if (mPopoverStubs != null && mPager != null && mPager.getCurrentItem() < mPopoverStubs.size()) {
                                        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                        {
                            // Given to the adapter in loadStubs. Each loaded popover is stored by
                            // position, and tracking happens at once only when that position is
                            // the current item.
                            loadedListener = new Listeners.PopoverLoadedListener() {
                                @Override
                                public void loaded(Popover popover, final int position) {
                                    try {
                                        mPopovers.put(position, popover);
                                        trackPopoverLoaded(popover, position);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                // Passes the change to the adapter so the page at that position
                                // can redraw its text.
                                @Override
                                public void textSizeChanged(int position) {
                                    mPagerAdapter.notifyTextChanged(position);
                                }
                            };
                        }
                        {
                            // On success the text goes to parsePopoverList. A BADDOWNLOAD_NOCACHE
                            // failure falls back to the edition cache file; any other failure
                            // reports the file as unparsed and drops the retriever. Cancellation
                            // does nothing, so the spinner stays as it is.
                            mPopoverListListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
                                @Override
                                public void finished(String result, boolean fromCache) {
                                    parsePopoverList(result, fromCache);
                                }

                                @Override
                                public void cancelled() {
                                }

                                @Override
                                public void failed(DownloaderException dex) {
                                    try {
                                        if (!dex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
                                            if (mDownloader != null) {
                                                mDownloader.fileDidNotParse(getActivity(), mDownloadUrl, "feeds", false, true, false);
                                                mDownloader = null;
                                            }
                                        } else {
                                            tryLoadFromEditionDir();
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            };
                        }
                        // Called last because the retriever it creates needs mPopoverListListener
                        // to exist already.
                        downloadPopoversList();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the spinner only when the network is available and hides it otherwise. When the
     * force-cache build flag is set and a cached file for the URL exists, it builds the retriever
     * directly with fixed flags; otherwise it asks the application for one. If no retriever is
     * returned, nothing is fetched and no callback arrives.
     */
    protected void downloadPopoversList() {
        try {
            if (mLoadingSpinner != null) {
                if (application.isNetworkAvailable()) {
                    if (mLoadingSpinner.getVisibility() != View.VISIBLE) {
                        mLoadingSpinner.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (mLoadingSpinner.getVisibility() != View.GONE) {
                        mLoadingSpinner.setVisibility(View.GONE);
                    }
                }
            }
            boolean shouldForceCache = getResources().getBoolean(R.bool.buildFlag_reader_forceCache);
            if (shouldForceCache && application.fileExists(mDownloadUrl)) {
                mDownloader = new PS_HttpRetrieverV25(getActivity(), mDownloadUrl, "feeds"
                        , true, true, true, mPopoverListListener);
            } else {
                mDownloader = application.getHttpRetriever(getActivity(), mDownloadUrl, mPopoverListListener);
            }
            if (mDownloader != null) {
                mDownloader.execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null parse result changes no state. Success is reported to the retriever only for a fresh,
     * non-cache result while the fragment is still added, and the retriever is then dropped. An
     * empty list leaves the current stubs alone. The spinner is hidden on every path that does not
     * throw.
     */
    protected void parsePopoverList(String content, boolean fromCache) {
        try {
            ArrayList<PopoverStub> popovers = PopoverListParser.parsePopoverList(content);
            if (popovers != null) {
                if (mDownloader != null) {
                    if (!fromCache) {
                        if (isAdded()) {
                            mDownloader.fileParsedCorrectly(getActivity(), mDownloadUrl, "feeds", fromCache);
                            mDownloader = null;
                        }
                    }
                }
                if (popovers.size() > 0) {
                    mPopoverStubs = popovers;
                    loadStubs();
                }
            }
            hideLoadingSpinner();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a new adapter on each call, handing it the stubs, cache path, tracking parameters and
     * load listener. Then it installs the page-change listener and chooses the first page to show.
     */
    protected void loadStubs() {
        try {
            mPagerAdapter = new PopoverAdapter(getChildFragmentManager());
            {
                mPagerAdapter.mStubs = mPopoverStubs;
                {
                    mPagerAdapter.mCachePath = mCacheFolder;
                    mPagerAdapter.mOmnitureParams = mOmnitureParams;
                }
                {
                    mPagerAdapter.loadedListener = loadedListener;
                }
            }
            if (!TextUtils.isEmpty(mCacheFolder)) {
                // The names in the cache folder are copied into a list on the adapter; the listing
                // is skipped when the path is empty or is not a directory.
                File folder = new File(mCacheFolder);
                if (folder.isDirectory()) {
                    String[] array = folder.list();
                    ArrayList<String> list = new ArrayList<>();
                    Collections.addAll(list, array);
                    list.trimToSize();
                    mPagerAdapter.mCacheFolder = list;
                }
            }
            mPager.setAdapter(mPagerAdapter);
            {
                mPageChangeListener = new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Cleared before updatePage so the newly selected page can be tracked,
                        // either now or when its popover finishes loading.
                        hasTrackedCurrent = false;
                        updatePage(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                };
                mPager.setOnPageChangeListener(mPageChangeListener);
            }
            // The starting id is matched as a substring of each stub URL, and the first match
            // wins. For example, with stub URLs ending "a1" and "b2" and starting id "b2",
            // position is 1, and setCurrentItem then fires onPageSelected, which calls updatePage.
            if (!TextUtils.isEmpty(mStartingId)) {
                int position = -1;
                {
                    final int listSize = mPopoverStubs.size();
                    for (int i = 0; i < listSize; i++) {
                        final PopoverStub item = mPopoverStubs.get(i);
                        if (item.url.contains(mStartingId)) {
                            position = i;
                            break;
                        }
                    }
                }
                if (position != -1) {
                    mPager.setCurrentItem(position);
                    // onPageSelected is not fired when the pager is already on the first item
                    if (position == 0) {
                        updatePage(position);
                    }
                }
            } else {
                // Without a starting id the pager stays on the first item and fires no onPageSelected.
                updatePage(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The counter uses the pager's current item rather than the argument; with the pager on item 2
     * of 5 stubs it shows "3 of 5". Tracking happens here only when the popover at that position
     * has already loaded; otherwise it waits for loadedListener.
     */
    protected void updatePage(int position) {
        try {
            if (mPopoverCount != null) {
                mPopoverCount.setText(Integer.toString(mPager.getCurrentItem() + 1) + " of " + mPopoverStubs.size());
            }
            Popover popover = mPopovers.get(position);
            if (popover != null) {
                trackPopoverLoaded(popover, position);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * May be reached from the retriever's callback on another thread. Views may only be changed on
     * the main thread, so the change is posted to the spinner's message queue unless the call is
     * already on the main looper.
     */
    protected void hideLoadingSpinner() {
        try {
            if (mLoadingSpinner != null) {
                if (mLoadingSpinner.getVisibility() != View.GONE) {
                    if (Looper.getMainLooper().equals(Looper.myLooper())) {
                        mLoadingSpinner.setVisibility(View.GONE);
                    } else {
                        mLoadingSpinner.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mLoadingSpinner.setVisibility(View.GONE);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Before the base class decides whether back navigation goes on, it stores the current stub's
     * parent page number as a string in the activity result with code 785. For example,
     * parentPageNumber 12 puts the extra "12". With no stubs loaded, no result is set.
     */
    @Override
    public boolean canGoBack() {
        try {
            if (mPopoverStubs != null) {
                if (mPopoverStubs.size() > 0) {
                    PopoverStub stub = mPopoverStubs.get(mPager.getCurrentItem());
                    if (stub != null) {
                        Intent returnIntent = new Intent();
                        {
                            returnIntent.putExtra(ARGS_PARENT_PAGE, Integer.toString(stub.parentPageNumber));
                        }
                        getActivity().setResult(785, returnIntent);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.canGoBack();
    }

    /**
     * Fallback used when the download fails with no cache. The file name is the MD5 of
     * mDownloadUrl appended directly to mCacheFolder with no separator, so the cache path must
     * already end with one. The contents are parsed as cached, so no parse success is reported to
     * the retriever.
     */
    protected void tryLoadFromEditionDir() {
        try {
            String hash = StaticUtils.makeMd5(mDownloadUrl);
            File tryFile = new File(mCacheFolder + hash);
            if (tryFile.exists()) {
                String result = StaticUtils.loadFileAsString(getActivity(), tryFile.getAbsolutePath());
                // An empty file is not parsed; the spinner is hidden instead.
                if (!TextUtils.isEmpty(result)) {
                    parsePopoverList(result, true);
                } else {
                    hideLoadingSpinner();
                }
            } else {
                hideLoadingSpinner();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs from both updatePage and loadedListener, but builds an event only for the current item
     * and only once per selection. hasTrackedCurrent is set even when tracking is disabled, so a
     * later load of the same page does not retry.
     */
    protected void trackPopoverLoaded(Popover popover, int position) {
        try {
            if (!hasTrackedCurrent) {
                if (position == mPager.getCurrentItem()) {
                    hasTrackedCurrent = true;
                    if (application.enableOmnitureTracking) {
                        if (application.mOmnitureHandler != null) {
                            if (application.mOmnitureHandler.mOmnitureConfig != null) {
                                // The event starts from a copy of the shared parameters, so the
                                // author and headline of one popover never stay in
                                // mOmnitureParams.
                                HashMap<String, Object> toTrack = new HashMap<String, Object>();
                                {
                                    if (mOmnitureParams != null && mOmnitureParams.size() > 0) {
                                        toTrack.putAll(mOmnitureParams);
                                    }
                                    if (popover != null) {
                                        toTrack.put("author", popover.author);
                                        toTrack.put("headline", popover.headline);
                                    }
                                }
                                if (onStartingPage) {
                                    onStartingPage = false;
                                    toTrack.put("popoverNavigationMethod", "firstPopover");
                                } else {
                                    // Direction compares the current item with the last tracked
                                    // one. For example, previous 3 and current 4 gives
                                    // "nextPopover", while current 2 gives "previousPopover"; an
                                    // equal position also gives "previousPopover".
                                    if (mPager.getCurrentItem() > mPreviousPage) {
                                        toTrack.put("popoverNavigationMethod", "nextPopover");
                                    } else {
                                        toTrack.put("popoverNavigationMethod", "previousPopover");
                                    }
                                }
                                mPreviousPage = mPager.getCurrentItem();
                                if (isAdded()) {
                                    BasicActivity activity = ((BasicActivity) getActivity());
                                    if (activity != null) {
                                        {
                                            // The activity's page name overwrites any pageName
                                            // copied from mOmnitureParams.
                                            toTrack.put("pageName", activity.omniture_pageName);
                                        }
                                        boolean useSectionPageNumber = getResources().getBoolean(R.bool.buildFlag_reader_useSectionPageNumber);
                                        if (popover != null) {
                                            if (useSectionPageNumber) {
                                                if (sections != null && sections.size() > 0) {
                                                    // The section is looked up from the popover's
                                                    // parentPage, and the channel is added only when a
                                                    // section name is found.
                                                    String section = getMySection(popover.parentPage);
                                                    if (!TextUtils.isEmpty(section)) {
                                                        toTrack.put("channel", section);
                                                    }
                                                }
                                            }
                                        }
                                        application.mOmnitureHandler.triggerEvent(getActivity(), "editionPopover", toTrack);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Section entries have the form "name:startPage"
    protected String getMySection(int displayNumber) {
        // Goes through the entries in order and remembers the name of the last one whose start
        // page is at or below displayNumber. It returns that name at the first entry with a higher
        // start, returns the first entry's name if the very first start is already higher, and
        // returns the last entry's name once that entry is reached. With "News:1", "Sport:10",
        // "Arts:20", a value of 5 gives "News", 0 gives "News" and 25 gives "Arts".
        String toReturn = "";
        try {
            if (sections != null && sections.size() > 0) {
                String stringToReturn = "";
                final String listEnd = sections.get(sections.size() - 1);
                for (final String item : sections) {
                    // Empty entries are skipped; if every entry is empty, the loop ends and the
                    // page number itself is returned as text.
                    if (!TextUtils.isEmpty(item)) {
                        // An entry with no ":" or a number that will not parse throws, and the
                        // catch turns the result into an empty string.
                        String[] split = item.split(":");
                        String name = split[0];
                        int number = Integer.parseInt(split[1]);
                        if (displayNumber < number) {
                            if (stringToReturn.equals("")) {
                                return name;
                            } else {
                                return stringToReturn;
                            }
                        } else {
                            // The test compares by text, so an earlier entry equal to the last one
                            // also returns its name at once.
                            if (!item.equals(listEnd)) {
                                stringToReturn = name;
                            } else {
                                return name;
                            }
                        }
                    }
                }
            }
            // Reached only when no entry decided the result, such as with no sections; the page
            // number is then returned as text, for example "7".
            toReturn = Integer.toString(displayNumber);
        } catch (Exception ex) {
            ex.printStackTrace();
            toReturn = "";
        }
        return toReturn;
    }
}
