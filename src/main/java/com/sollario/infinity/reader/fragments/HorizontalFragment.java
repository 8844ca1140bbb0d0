/*
 * Hosts a vertically paging list of reader pages for one horizontal position. The caller fills the
 * public fields (pages, guids, navigation flags and listeners) before the fragment attaches.
 * onCreateView inflates the layout and finds the VerticalViewPager. onActivityCreated then copies
 * those fields into a new VerticalAdapter and attaches it to the pager, and moveUp, moveDown and
 * moveTo step that pager afterwards. Every stage prints and swallows its exceptions, so a failure
 * leaves a null view or adapter instead of throwing.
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

public class HorizontalFragment extends BasicFragment {

    protected VerticalViewPager verticalViewPager;
    protected ViewGroup rootView;
    protected VerticalAdapter verticalAdapter;

    public View.OnClickListener pageClickListener;

    public String editionGuid;
    public String publicationGuid;
    public ArrayList<ReaderPage> pages;

    public boolean isDoublePaged = false;
    public boolean canGoLeft;
    public boolean canGoRight;
    public int horizontalPosition;
    public ViewPager.OnPageChangeListener verticalPageChangeListener;
    public View.OnClickListener goLeftListener;
    public View.OnClickListener goRightListener;
    public View.OnClickListener goUpListener;
    public View.OnClickListener goDownListener;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The local shadows the field and gets its value only after the pager lookup succeeds, so
        // a failure in either step returns null even when the field was already assigned.
        ViewGroup rootView = null;
        try
        {
            this.rootView = (ViewGroup)inflater.inflate(R.layout.view_verticalpager, container, false);
            verticalViewPager = (VerticalViewPager)this.rootView.findViewById(R.id.view_verticalViewPager);

            rootView = this.rootView;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        try
        {
            super.onActivityCreated(savedInstanceState);

            setupViews();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected void setupViews()
    {
        try
        {
            // getPagerAdapter returns null on failure; the next assignment then throws, and the
            // catch leaves the pager with no adapter.
            verticalAdapter = getPagerAdapter();
            verticalAdapter.pageClickListener = pageClickListener;
            verticalAdapter.editionGuid = editionGuid;
            verticalAdapter.publicationGuid = publicationGuid;
            verticalAdapter.pages = pages;
            verticalAdapter.canGoLeft = canGoLeft;
            verticalAdapter.canGoRight = canGoRight;
            verticalAdapter.goLeftListener = goLeftListener;
            verticalAdapter.horizontalPosition = horizontalPosition;
            verticalAdapter.goRightListener = goRightListener;
            verticalAdapter.goUpListener = goUpListener;
            verticalAdapter.goDownListener = goDownListener;
            verticalAdapter.isDoublePaged = isDoublePaged;

            verticalViewPager.setOnPageChangeListener(verticalPageChangeListener);
            // The adapter is attached only after it holds every field, so the pager builds its
            // first pages with complete data.
            verticalViewPager.setAdapter(verticalAdapter);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected VerticalAdapter getPagerAdapter()
    {
        VerticalAdapter verticalAdapter = null;
        try
        {
            // Using the child fragment manager ties the page fragments the adapter creates to this
            // fragment rather than to the activity.
            verticalAdapter = new VerticalAdapter(getChildFragmentManager());
            verticalAdapter.screenDensity = StaticUtils.getScreenDensityScale(getActivity());
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            verticalAdapter = null;
        }
        return verticalAdapter;
    }

    public void moveUp()
    {
        try
        {
            // At item 0 this does nothing, so moving up from the first page is ignored.
            if(verticalViewPager.getCurrentItem() > 0) {
                verticalViewPager.setCurrentItem(verticalViewPager.getCurrentItem() - 1);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void moveDown()
    {
        try
        {
            // This reads pages.size(), so it needs pages to be set; a null list throws inside the
            // try and the call is ignored.
            if(verticalViewPager.getCurrentItem() < pages.size()) {
                verticalViewPager.setCurrentItem(verticalViewPager.getCurrentItem() + 1);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void moveTo(int item)
    {
        try
        {
            // Out-of-range or repeated targets are ignored: with 10 pages, moveTo(-1) and
            // moveTo(10) do nothing, and neither does moveTo(4) while item 4 is showing.
            if(verticalViewPager.getCurrentItem() != item && item >= 0 && item < pages.size()) {
                verticalViewPager.setCurrentItem(item);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
