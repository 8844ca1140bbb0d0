/*
 * Pages vertically through one list of ReaderPage, creating a VerticalFragment for each page. Into
 * it go the page's PDF URL, view id and identifier, plus the edition data and listeners this
 * adapter was given. Left and right availability come from the adapter's fields, while up and down
 * follow the page's place in the list.
 */
package com.sollario.infinity.reader.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import com.sollario.infinity.reader.fragments.VerticalFragment;
import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

/**
 * Vertical pager of one column (or of merged spreads): one VerticalFragment per page.
 */
public class VerticalAdapter extends FragmentStatePagerAdapter {

    public ArrayList<ReaderPage> pages;
    public float screenDensity;
    public String editionGuid;
    public String publicationGuid;
    /**
     * The horizontal pager position of this column, passed on to every page.
     */
    public int horizontalPosition;
    public boolean isDoublePaged;
    public boolean canGoLeft;
    public boolean canGoRight;
    public View.OnClickListener pageClickListener;
    public View.OnClickListener goLeftListener;
    public View.OnClickListener goRightListener;
    public View.OnClickListener goUpListener;
    public View.OnClickListener goDownListener;

    public VerticalAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        ReaderPage page = pages.get(position);
        VerticalFragment f = new VerticalFragment();
        f.pdfUrl = page.pdfUrl;
        f.viewId = page.viewId;
        f.pid = page.pageIdentifier;
        f.editionGuid = editionGuid;
        f.publicationGuid = publicationGuid;
        f.isDoublePaged = isDoublePaged;
        f.horizontalPosition = horizontalPosition;
        f.screenDensity = screenDensity;
        f.canGoLeft = canGoLeft;
        f.canGoRight = canGoRight;
        // Example with 3 pages: page 0 cannot go up, and page 2 cannot go down; a single page can
        // go neither way.
        f.canGoUp = position > 0;
        f.canGoDown = position < pages.size() - 1;
        f.pageClickListener = pageClickListener;
        f.goLeftListener = goLeftListener;
        f.goRightListener = goRightListener;
        f.goUpListener = goUpListener;
        f.goDownListener = goDownListener;
        return f;
    }
}
