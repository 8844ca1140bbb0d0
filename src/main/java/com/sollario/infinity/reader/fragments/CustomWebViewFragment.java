package com.sollario.infinity.reader.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ShareCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.R;
import com.sollario.infinity.activities.BasicActivity;
import com.sollario.infinity.fragments.WebviewFragment;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.objectified.Popover;
import com.sollario.infinity.reader.parser.PopoverParser;
import com.sollario.infinity.utils.StaticUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomWebViewFragment extends WebviewFragment {

    public final static String TAG = CustomWebViewFragment.class.getSimpleName();

    /**
     * Argument key holding the popover URL; loadUrl reads it only while mDownloadUrl is still
     * empty.
     */
    public static final String WEBVIEW_URL = "webviewurl";
    /**
     * Names of files present in the cache directory, compared against MD5 names derived from URLs;
     * both offline lookups find a file only if this list contains the hashed name.
     */
    public ArrayList<String> mCacheFolder;
    /**
     * Extra analytics values copied into every share and text-size event first, so the
     * event-specific keys added afterwards replace any entries with the same name.
     */
    public HashMap<String, Object> mOmnitureParams;
    public String mDownloadUrl;
    /**
     * Last parsed popover: its shareLink and headline feed the share handler, and its body is what
     * the WebView shows.
     */
    protected Popover mPopover;
    /**
     * Inclusive bounds of the stored text size step; step times 4 gives the value passed to
     * resizeTextFromBase, so the range is 0 to 16.
     */
    private final int TEXTSIZE_MAX = 4;
    private final int TEXTSIZE_MIN = 0;

    private SharedPreferences mSharedPreferences;
    /**
     * Directory prefix joined to the MD5 file name by plain string concatenation, so it must end
     * with a path separator for the file to be looked up inside that directory.
     */
    public String mCachePath;
    /**
     * Told when a popover is parsed and when the text size changes, each time with pageNumber.
     */
    public Listeners.PopoverLoadedListener loadedListener;
    /**
     * Page index passed back to loadedListener; stays -1 unless a caller sets it.
     */
    public int pageNumber = -1;

    protected ProgressBar mLoadingSpinner;

    /**
     * Retriever for the current download; set to null once its outcome has been reported as parsed
     * or not parsed.
     */
    protected PS_HttpRetrieverV25 mDownloader;

    /**
     * Built in loadUrl and handed to the retriever in downloadPopover.
     */
    protected PS_HttpRetrieverV25.HttpRetrieverListenerV25 mPopoverListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns null instead of throwing when the parent view cannot be built; if the layout has
        // no spinner the field stays null, and every later spinner use checks for that.
        View view = null;
        try {
            view = super.onCreateView(inflater, container, savedInstanceState);
            mLoadingSpinner = (ProgressBar) view.findViewById(R.id.reader_popover_loadingSpinner);
        } catch (Exception ex) {
            ex.printStackTrace();
            view = null;
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Opened once per fragment; every instance uses the same file name, so a text size chosen
        // in one popover carries over to the next.
        if (mSharedPreferences == null) {
            mSharedPreferences = getActivity().getSharedPreferences("ReaderSettingsFile", Context.MODE_PRIVATE);
        }
    }

    @Override
    protected void setupWebSettings() {
        try {
            super.setupWebSettings();
            // The WebView app cache goes in the activity's cache directory.
            mWebView.getSettings().setAppCachePath(getActivity().getCacheDir().getAbsolutePath());
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setAppCacheEnabled(true);
            // Network state is checked only here at setup: when offline, cached content is
            // preferred over the network, and the mode is not revisited later.
            if (!application.isNetworkAvailable()) {
                mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void setupWebViewClient() {
        try {
            super.setupWebViewClient();

            WebViewClient webViewClient = new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                    try {
                        // Share link: sends the popover's shareLink through a chooser, then logs a
                        // socialShare event; the link is consumed even if sending throws.
                        if (url.startsWith("infinity://SHARE")) {
                            try {
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, mPopover.shareLink);
                                sendIntent.setType("text/plain");
                                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.reader_shareTo)));
                                if (application.enableOmnitureTracking) {
                                    if (application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null) {
                                        //Webview share button.
                                        HashMap<String, Object> params = new HashMap<>();
                                        // Shared parameters go in first so headline and pageName
                                        // below override any keys of the same name.
                                        if(mOmnitureParams != null && mOmnitureParams.size() > 0) {
                                            params.putAll(mOmnitureParams);
                                        }
                                        params.put("headline", mPopover.headline);
                                        params.put("pageName", ((BasicActivity) getActivity()).omniture_pageName);
                                        application.mOmnitureHandler.triggerEvent(getActivity(), "socialShare", params);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            return true;
                        } else if (url.startsWith("infinity://TEXTUP") || url.startsWith("infinity://TEXTDOWN")) {
                            if (application.enableOmnitureTracking) {
                                if (application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null) {
                                    //Text resize button.
                                    HashMap<String, Object> params = new HashMap<>();
                                    if(mOmnitureParams != null && mOmnitureParams.size() > 0) {
                                        params.putAll(mOmnitureParams);
                                    }
                                    String textIncrease = "font increase";
                                    String textDecrease = "font decrease";
                                    // Report labels come from the analytics config when it maps
                                    // textIncrease or textDecrease to strings; otherwise the
                                    // defaults above stay.
                                    HashMap<String, String> reportSuiteMappings = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes;
                                    if(reportSuiteMappings != null && reportSuiteMappings.size() > 0) {
                                        Object tempText = reportSuiteMappings.get("textIncrease");
                                        if (tempText instanceof String) {
                                            textIncrease = (String) tempText;
                                        }
                                        tempText = reportSuiteMappings.get("textDecrease");
                                        if (tempText instanceof String) {
                                            textDecrease = (String) tempText;
                                        }
                                    }
                                    // Only TEXTUP or TEXTDOWN links reach this point, so any URL
                                    // without TEXTUP is reported as a decrease.
                                    if(url.contains("TEXTUP")) {
                                        params.put("editionPopoverTextChange", textIncrease);
                                    } else {
                                        params.put("editionPopoverTextChange", textDecrease);
                                    }
                                    params.put("pageName", ((BasicActivity) getActivity()).omniture_pageName);
                                    application.mOmnitureHandler.triggerEvent(getActivity(), "editionPopoverTextChange", params);
                                }
                            }
                            // A missing preference counts as step 0, and the step stays within 0
                            // to 4: a stored 4 stays 4 on TEXTUP, a stored 0 stays 0 on TEXTDOWN,
                            // and a stored 2 becomes 3 or 1.
                            int step = mSharedPreferences.getInt("TextSizeStep", 0);
                            if (url.startsWith("infinity://TEXTUP") && step == TEXTSIZE_MIN) {
                                step++;
                            } else if (url.startsWith("infinity://TEXTUP") && step < TEXTSIZE_MAX) {
                                step++;
                            } else if (url.startsWith("infinity://TEXTDOWN") && step == TEXTSIZE_MAX) {
                                step--;
                            } else if (url.startsWith("infinity://TEXTDOWN") && step > TEXTSIZE_MIN) {
                                step--;
                            }

                            // commit writes synchronously, so the next onPageFinished in this or
                            // another popover reads the new step.
                            mSharedPreferences.edit().putInt("TextSizeStep", step).commit();

                            if (step >= TEXTSIZE_MIN && step <= TEXTSIZE_MAX) {
                                // For example, step 3 calls resizeTextFromBase(12) in the current
                                // page.
                                int percentage = (step * 4);
                                view.loadUrl("javascript:resizeTextFromBase("+percentage+")");
                            }

                            // Fires after the step is stored, even when the step did not change
                            // because it was already at a bound.
                            if (loadedListener != null) {
                                loadedListener.textSizeChanged(pageNumber);
                            }

                            return true;
                        } else if (url.contains("mailto")) {
                            ShareCompat.IntentBuilder email = ShareCompat.IntentBuilder.from(getActivity())
                                    .setType("message/rfc822")
                                    .setChooserTitle(getString(R.string.share_via_email));
                            // Text after the first "&" becomes the body with "body=" removed, then
                            // URL-decoded like the subject.
                            String[] splitUrl = url.split("&");
                            if (splitUrl.length > 0) {
                                if (splitUrl.length > 1) {
                                    String extras = splitUrl[1];
                                    extras = extras.replace("body=", "");
                                    email.setText(Uri.decode(extras));
                                }
                                // The subject is the text after the first ? in the part before the
                                // first &, with subject= removed and URL-decoded:
                                // mailto:?subject=Hi%20there&body=Read%20on gives the subject "Hi
                                // there" and the body "Read on".
                                String[] extraArray = splitUrl[0].split("\\?");
                                if (extraArray.length > 1) {
                                    String extras = extraArray[1];
                                    extras = extras.replace("subject=", "");
                                    extras = Uri.decode(extras);
                                    email.setSubject(extras);
                                }
                            }
                            email.startChooser();
                            return true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Unhandled URLs, and handled ones that threw before returning, fall back to
                    // the default behaviour.
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @SuppressLint("NewApi")
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    try {
                        // The cache folder is consulted only while offline; online requests always
                        // take the default path.
                        if (!application.isNetworkAvailable()) {
                            if (mCacheFolder != null && mCacheFolder.size() > 0 && !TextUtils.isEmpty(url)) {
                                // The cache file name is the MD5 of the URL with %20 turned back
                                // into spaces, so an encoded URL and its spaced form map to the
                                // same file.
                                String cacheFileName = StaticUtils.makeMd5(url.replace("%20", " "));
                                if (mCacheFolder.contains(cacheFileName)) {
                                    File file = new File(mCachePath + cacheFileName);
                                    if (file.exists()) {
                                        InputStream inputStream = new FileInputStream(file);
                                        // Only .js files get a specific MIME type; everything else
                                        // is served as generic binary data.
                                        String type = "application/octet-stream";
                                        if (url.endsWith(".js")) {
                                            type = "application/javascript";
                                        }
                                        String encoding = "UTF-8";
                                        if (url.endsWith(".js")) {
                                            // JavaScript is read fully into a string and served
                                            // from memory, and the file stream is closed before it
                                            // is replaced.
                                            String content = StaticUtils.loadFileAsString(getActivity(), file.getAbsolutePath());
                                            inputStream.close();
                                            inputStream = new ByteArrayInputStream(content.getBytes());
                                        }
                                        // On Lollipop and later the response carries status 200
                                        // and an Access-Control-Allow-Origin * header, so pages
                                        // from another origin may read it.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            int statusCode = 200;
                                            String reasonPhrase = "OK";
                                            Map<String, String> responseHeaders = new HashMap<>();
                                            responseHeaders.put("Access-Control-Allow-Origin", "*");
                                            return new WebResourceResponse(type, encoding, statusCode, reasonPhrase, responseHeaders, inputStream);
                                        }
                                        // Older versions get the three-argument response, which
                                        // has no status or headers.
                                        return new WebResourceResponse(type, encoding, inputStream);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return super.shouldInterceptRequest(view, url);
                }

                @Override
                public void onPageFinished(WebView wv, String url) {
                    super.onPageFinished(wv, url);
                    // Reapplies the stored size after every load so each new body picks up the
                    // current step; for example, a stored step of 1 sends resizeTextFromBase(4).
                    int step = mSharedPreferences.getInt("TextSizeStep", 0);
                    if (step >= TEXTSIZE_MIN && step <= TEXTSIZE_MAX) {
                        int percentage = (step * 4);
                        wv.loadUrl("javascript:resizeTextFromBase("+percentage+")");
                    }
                    //Hide the content footer in each view
                    wv.loadUrl("javascript:(function(){" +
                            "document.getElementsByClassName('clContent_Footer')[0].style.display = 'none';" +
                            "})()");
                }
            };
            mWebView.setWebViewClient(webViewClient);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void loadUrl() {
        try {
            // A URL already set by a caller takes precedence over the argument.
            if (TextUtils.isEmpty(mDownloadUrl)) {
                mDownloadUrl = getArguments().getString(WEBVIEW_URL);
            }

            mPopoverListener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
                @Override
                public void finished(String results, boolean cached) {
                    // Downloaded or cached text goes straight to the parser; the cached flag
                    // decides whether parsePopover reports success to the retriever.
                    parsePopover(results, cached);
                }

                @Override
                public void cancelled() {

                }

                @Override
                public void failed(DownloaderException dex) {
                    try {
                        // Any error other than BADDOWNLOAD_NOCACHE marks the feed as not parsed
                        // and drops the retriever; BADDOWNLOAD_NOCACHE falls back to the local
                        // cache folder instead.
                        if (!dex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE)) {
                            if (mDownloader != null) {
                                mDownloader.fileDidNotParse(getActivity(), mDownloadUrl, "feeds", false, true, false);
                                mDownloader = null;
                            }
                        } else {
                            attemptLoadFromFolder();
                            hideLoadingSpinner();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            // The listener is assigned before this call because downloadPopover passes it to the
            // retriever.
            downloadPopover();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_reader_popover;
    }

    /**
     * Looks up the MD5 of mDownloadUrl as given, without the %20 handling, and parses a matching
     * file as a cached popover; a missing entry, a missing file or empty content leaves the view
     * unchanged.
     */
    protected void attemptLoadFromFolder() {
        try {
            String cacheFileName = StaticUtils.makeMd5(mDownloadUrl);
            if (mCacheFolder.contains(cacheFileName)) {
                File file = new File(mCachePath + cacheFileName);
                if (file.exists()) {
                    //If it exists, parse the cached popover.
                    String content = StaticUtils.loadFileAsString(getActivity(), file.getAbsolutePath());
                    if (!TextUtils.isEmpty(content)) {
                        parsePopover(content, true);
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void downloadPopover() {
        try {
            String cacheFileName = StaticUtils.makeMd5(mDownloadUrl);
            // When the build flag forces the cache and a cached copy exists, no network request is
            // made.
            boolean forcingCache = getResources().getBoolean(R.bool.buildFlag_reader_forceCache);
            if (forcingCache && mCacheFolder.contains(cacheFileName)) {
                if (mLoadingSpinner != null) {
                    if (mLoadingSpinner.getVisibility() != View.GONE) {
                        mLoadingSpinner.setVisibility(View.GONE);
                    }
                }
                attemptLoadFromFolder();
            } else {
                if (mLoadingSpinner != null) {
                    // The spinner is shown only while the network is available; offline it is
                    // hidden, although the retriever is still started below.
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
                // If no retriever comes back, nothing is started and the spinner stays as set
                // above.
                mDownloader = application.getHttpRetriever(getActivity(), mDownloadUrl, mPopoverListener);
                if (mDownloader != null) {
                    mDownloader.execute();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parses the text into a Popover and displays it; a null result keeps the previous popover and
     * view, but the spinner is still hidden.
     */
    protected void parsePopover(String results, boolean cached) {
        try {
            Popover popover = PopoverParser.parsePopover(results);
            if (popover != null) {
                mPopover = popover;
                if (loadedListener != null) {
                    loadedListener.loaded(popover, pageNumber);
                }
                // Only fresh downloads are reported as parsed, and only while the fragment is
                // attached, since the report needs the activity; otherwise the retriever reference
                // is kept.
                if (mDownloader != null && !cached) {
                    if (isAdded()) {
                        mDownloader.fileParsedCorrectly(getActivity(), mDownloadUrl, "feeds", cached);
                        mDownloader = null;
                    }
                }
                // Download callbacks may arrive off the main thread, and WebView calls belong on
                // the UI thread, so the load is posted when needed.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    //Running on UI Thread.
                    mWebView.loadDataWithBaseURL("http://edition.publisher.example", mPopover.body,"", "utf-8", "");
                } else {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mWebView.loadDataWithBaseURL("http://edition.publisher.example", mPopover.body,"", "utf-8", "");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
            hideLoadingSpinner();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Hides the spinner directly on the main thread or through a post from other threads; does
     * nothing when the spinner is absent or already gone.
     */
    protected void hideLoadingSpinner() {
        try {
            if (mLoadingSpinner != null) {
                if (mLoadingSpinner.getVisibility() != View.GONE) {
                    if(Looper.getMainLooper().equals(Looper.myLooper())){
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
     * Reloads the current WebView content; does nothing before the WebView exists.
     */
    public void reloadWebView() {
        if(mWebView != null) {
            mWebView.reload();
        }
    }
}
