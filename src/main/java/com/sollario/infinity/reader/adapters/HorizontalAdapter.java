/*
 * Feeds a ViewPager with one page per group of the parsed edition; groups hold columns, and
 * columns hold pages. getItem picks DPSFragment for a group of two or more columns and
 * HorizontalFragment for a single column. It copies the edition guids, the navigation listeners
 * and left/right availability into public fields of the new fragment. instantiateItem and
 * destroyItem keep registeredFragments in step with the fragments the pager currently holds, keyed
 * by position.
 */
package com.sollario.infinity.reader.adapters;

import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.reader.fragments.DPSFragment;
import com.sollario.infinity.reader.fragments.HorizontalFragment;
import com.sollario.infinity.reader.objectified.ReaderPage;

import java.util.ArrayList;

/**
 * Horizontal reader pager: one HorizontalFragment per single-column group, one DPSFragment per
 * two-column spread.
 */
public class HorizontalAdapter extends FragmentStatePagerAdapter {

    public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;
    public String editionGuid;
    public String publicationGuid;
    public boolean isDoublePaged;
    public int orientation;
    public View.OnClickListener pageClickListener;
    public View.OnClickListener goLeftListener;
    public View.OnClickListener goRightListener;
    public View.OnClickListener goUpListener;
    public View.OnClickListener goDownListener;
    public ViewPager.OnPageChangeListener verticalPageChangeListener;
    /**
     * Holds an entry per pager position only between instantiateItem and destroyItem for that
     * position.
     */
    public SparseArray<BasicFragment> registeredFragments = new SparseArray<>();

    public HorizontalAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return pageGroups != null ? pageGroups.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        ArrayList<ArrayList<ReaderPage>> group = pageGroups.get(position);
        // The fragment type follows the group size set by the parser, while doubled is only a
        // flag. It is true only for double-paged editions in landscape.
        boolean doubled = isDoublePaged && orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean canGoLeft = position > 0;
        // Example with 5 groups: position 0 cannot go left, and position 4 cannot go right.
        boolean canGoRight = position < getCount() - 1;
        if (group.size() > 1) {
            // These values are set as fields, not arguments, so only fragments created here carry
            // them.
            DPSFragment f = new DPSFragment();
            f.pages = group;
            f.horizontalPosition = position;
            f.isDoublePaged = doubled;
            f.editionGuid = editionGuid;
            f.publicationGuid = publicationGuid;
            f.pageClickListener = pageClickListener;
            f.verticalPageChangeListener = verticalPageChangeListener;
            f.goLeftListener = goLeftListener;
            f.goRightListener = goRightListener;
            f.goUpListener = goUpListener;
            f.goDownListener = goDownListener;
            f.canGoLeft = canGoLeft;
            f.canGoRight = canGoRight;
            return f;
        }
        HorizontalFragment f = new HorizontalFragment();
        // A group reaching this point has one column, which becomes the fragment's page list.
        f.pages = group.get(0);
        f.horizontalPosition = position;
        f.isDoublePaged = doubled;
        f.editionGuid = editionGuid;
        f.publicationGuid = publicationGuid;
        f.pageClickListener = pageClickListener;
        f.verticalPageChangeListener = verticalPageChangeListener;
        f.goLeftListener = goLeftListener;
        f.goRightListener = goRightListener;
        f.goUpListener = goUpListener;
        f.goDownListener = goDownListener;
        f.canGoLeft = canGoLeft;
        f.canGoRight = canGoRight;
        return f;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // super may return a fragment restored from saved state without calling getItem, so the
        // registry records whatever it returns. The cast needs that fragment to be a
        // BasicFragment.
        Object f = super.instantiateItem(container, position);
        registeredFragments.put(position, (BasicFragment) f);
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }
}
