/*
 * Takes the query and edition from its arguments, builds the request URL through the subclass's
 * buildSearchUrl and runs one request at a time, cancelling any earlier one before starting the
 * next. A successful parse replaces the list adapter. The progress spinner shown at the start is
 * hidden on finish or failure. The fragment's view must contain progress_spinner, and the host
 * passes in the id of the checked radio button.
 */
package com.sollario.readersdkv3.activities.sections.reader.search;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.readersdkv3.xml.searchresults.PS_SearchResult;

import java.util.ArrayList;

/**
 * Search in an edition or in its publication's archive; the hits fill the list. The host passes
 * "eGuid" and "query" in the arguments.
 */
public abstract class V3_Search_Fragment extends ListFragment {

    protected InfinityApplication application;
    public String query;
    public String editionGuid;
    protected PS_HttpRetrieverV2 mRetriever;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            application = InfinityApplication.getInstance();
            Bundle args = getArguments();
            if (args != null) {
                // Missing arguments leave both values null, and they are then passed to
                // buildSearchUrl unchanged.
                editionGuid = args.getString("eGuid");
                query = args.getString("query");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * searchPubArchive is true only when the archive radio button is the checked one.
     */
    protected abstract String buildSearchUrl(String query, String editionGuid, boolean searchPubArchive);

    public void doSearch(int checkedRadioButtonId) {
        try {
            // Before the view exists, getView() is null; the exception is caught and the search
            // does not start.
            final View spinner = getView().findViewById(R.id.progress_spinner);
            spinner.setVisibility(View.VISIBLE);
            if (mRetriever != null) {
                // The earlier request is cancelled so its late result cannot overwrite the newer
                // search's list.
                mRetriever.cancelDownload();
            }
            // Any id other than archive_rb searches only the edition.
            String url = buildSearchUrl(query, editionGuid, checkedRadioButtonId == R.id.archive_rb);
            mRetriever = new PS_HttpRetrieverV2(getActivity(), url, new PS_HttpRetrieverV2.HttpRetrieverListenerV2() {
                @Override
                public void finished(String result) {
                    try {
                        // The spinner is hidden before parsing, so it goes away even when parsing
                        // throws.
                        spinner.setVisibility(View.GONE);
                        ArrayList<PS_SearchResult> results = PS_SearchResult.parse(result);
                        // The isAdded check skips results that arrive after the fragment is
                        // detached, when getActivity() is null. A null parse result leaves the
                        // previous list in place.
                        if (results != null && isAdded()) {
                            setListAdapter(new V3_SearchAdapter(getActivity(), results));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void cancelled() {
                }

                @Override
                public void failed(DownloaderException ex) {
                    // A failure only hides the spinner; the list keeps its previous results.
                    spinner.setVisibility(View.GONE);
                }
            });
            mRetriever.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void finishActivity() {
        try {
            // After detach getActivity() is null, and the exception is caught.
            getActivity().finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
