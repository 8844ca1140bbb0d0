/*
 * Shows reader pages in a vertical pager, merging two page sequences into side-by-side spreads.
 * onActivityCreated restores the GUIDs, the double-page flag and the horizontal position from
 * saved state; createDps then builds doublePages, and setupViews copies these values and the
 * navigation listeners into a VerticalAdapter before attaching it. The pages list, the listeners
 * and the canGo flags are not saved, so a caller must assign them before onActivityCreated runs.
 * moveUp, moveDown and moveTo change the pager position within doublePages.
 */
package com.sollario.infinity.reader.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.R;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.adapters.VerticalAdapter;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.infinity.widgets.VerticalViewPager;

import java.util.ArrayList;

public class DPSFragment extends BasicFragment {

    protected ViewGroup rootView;
    protected VerticalViewPager verticalViewPager;
    protected VerticalAdapter verticalAdapter;

    /**
     * Page sequences; createDps reads only the first two lists.
     */
    public ArrayList<ArrayList<ReaderPage>> pages;
    /**
     * One entry per vertical pager position: either merged spreads or the first list of pages
     * itself.
     */
    protected ArrayList<ReaderPage> doublePages;
    /**
     * Saved and restored under the key pageNumber.
     */
    public int horizontalPosition;
    public boolean isDoublePaged = false;
    public String editionGuid, publicationGuid;
    public View.OnClickListener pageClickListener;
    public ViewPager.OnPageChangeListener verticalPageChangeListener;
    public View.OnClickListener goUpListener;
    public View.OnClickListener goDownListener;
    public View.OnClickListener goRightListener;
    public View.OnClickListener goLeftListener;
    public boolean canGoLeft, canGoRight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.view_verticalpager, container, false);
        verticalViewPager = ((VerticalViewPager) rootView.findViewById(R.id.view_verticalViewPager));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            this.editionGuid = savedInstanceState.getString("editionGuid");
            this.publicationGuid = savedInstanceState.getString("publicationGuid");
            this.isDoublePaged = savedInstanceState.getBoolean("isDoublePaged");
            this.horizontalPosition = savedInstanceState.getInt("pageNumber");
        }
        // A new list on every activity creation, so spreads are built from scratch rather than
        // appended to those of an earlier run.
        this.doublePages = new ArrayList<ReaderPage>();
        this.createDps();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("publicationGuid", this.publicationGuid);
        outState.putString("editionGuid", this.editionGuid);
        outState.putBoolean("isDoublePaged", this.isDoublePaged);
        outState.putInt("pageNumber", this.horizontalPosition);
        super.onSaveInstanceState(outState);
    }

    protected void setupViews() {
        try {
            this.verticalAdapter = this.getPagerAdapter();
            this.verticalAdapter.pageClickListener = this.pageClickListener;
            this.verticalAdapter.editionGuid = this.editionGuid;
            this.verticalAdapter.publicationGuid = this.publicationGuid;
            // The adapter gets this same list reference, so it sees whatever doublePages holds.
            this.verticalAdapter.pages = this.doublePages;
            this.verticalAdapter.horizontalPosition = this.horizontalPosition;
            this.verticalAdapter.isDoublePaged = this.isDoublePaged;
            this.verticalAdapter.canGoLeft = this.canGoLeft;
            this.verticalAdapter.canGoRight = this.canGoRight;
            this.verticalAdapter.goLeftListener = this.goLeftListener;
            this.verticalAdapter.goRightListener = this.goRightListener;
            this.verticalAdapter.goUpListener = this.goUpListener;
            this.verticalAdapter.goDownListener = this.goDownListener;

            // The page change listener is set before the adapter, so it is already in place when
            // the adapter is attached.
            this.verticalViewPager.setOnPageChangeListener(this.verticalPageChangeListener);
            this.verticalViewPager.setAdapter(this.verticalAdapter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected VerticalAdapter getPagerAdapter() {
        VerticalAdapter adapter = null;
        try {
            adapter = new VerticalAdapter(this.getChildFragmentManager());
            // Reads the density scale from the activity, so the fragment must be attached when
            // this runs.
            adapter.screenDensity = StaticUtils.getScreenDensityScale(getActivity());
        } catch (Exception ex) {
            ex.printStackTrace();
            adapter = null;
        }
        return adapter;
    }

    public void moveUp() {
        try {
            // Stays put on the first page.
            if (this.verticalViewPager.getCurrentItem() > 0) {
                this.verticalViewPager.setCurrentItem(this.verticalViewPager.getCurrentItem() - 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void moveDown() {
        try {
            if (this.verticalViewPager.getCurrentItem() < this.doublePages.size()) {
                this.verticalViewPager.setCurrentItem(this.verticalViewPager.getCurrentItem() + 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void moveTo(int pageIndex) {
        try {
            // Does nothing for the current page or for any index outside 0 to size-1; with 5
            // pages, moveTo(5) is ignored.
            if (this.verticalViewPager.getCurrentItem() != pageIndex) {
                if ((pageIndex >= 0) && (pageIndex < this.doublePages.size())) {
                    this.verticalViewPager.setCurrentItem(pageIndex);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void createDps() {
        try {
            // With two or more lists, spread i pairs item i of the first list with item i of the
            // second, and a page without a partner is cloned alone: [A,B,C] and [D,E] give A+D,
            // B+E and a copy of C.
            if (this.pages.size() > 1) {
                int spreadCount = Math.max(this.pages.get(0).size(), this.pages.get(1).size());
                for (int i = 0; i < spreadCount; i++) {
                    ReaderPage inputSpread1 = null;
                    if (i < this.pages.get(0).size()) {
                        inputSpread1 = this.pages.get(0).get(i);
                    }
                    ReaderPage inputSpread2 = null;
                    if (i < this.pages.get(1).size()) {
                        inputSpread2 = this.pages.get(1).get(i);
                    }

                    ReaderPage spreadData;
                    if (inputSpread2 == null) {
                        spreadData = inputSpread1.clone();
                    } else if (inputSpread1 == null) {
                        spreadData = inputSpread2.clone();
                    } else {
                        spreadData = new ReaderPage();
                        // Combined spreads join each field with a comma and pageNum with a comma
                        // and a space; pages 2 and 3 become "2, 3".
                        spreadData.pageIdentifier = inputSpread1.pageIdentifier + "," + inputSpread2.pageIdentifier;
                        spreadData.pdfUrl = inputSpread1.pdfUrl + "," + inputSpread2.pdfUrl;
                        spreadData.viewId = inputSpread1.viewId + "," + inputSpread2.viewId;
                        spreadData.preview = inputSpread1.preview + "," + inputSpread2.preview;
                        spreadData.pageNum = inputSpread1.pageNum + ", " + inputSpread2.pageNum;
                    }
                    this.doublePages.add(spreadData);
                }
            } else {
                // A single list is used as is, so doublePages and pages.get(0) are the same list
                // object.
                this.doublePages = this.pages.get(0);
            }
            // The adapter is set up only after doublePages is complete; an exception above skips
            // it.
            this.setupViews();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
