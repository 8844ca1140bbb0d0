/*
 * Backs a ViewPager of article popovers, with one page per PopoverStub in mStubs. getItem passes
 * the stub's URL through the fragment arguments and gives each new page the same cache folder
 * list, cache path, tracking parameters and loaded listener. Live pages are tracked in
 * registeredFragments by position, so notifyTextChanged can reload the other pages after one
 * changes the text size.
 */
package com.sollario.infinity.reader.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.fragments.CustomWebViewFragment;
import com.sollario.infinity.reader.objectified.PopoverStub;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pager of an edition's article popovers, one CustomWebViewFragment per stub.
 */
public class PopoverAdapter extends FragmentStatePagerAdapter {

    public ArrayList<PopoverStub> mStubs;
    public String mCachePath;
    public HashMap<String, Object> mOmnitureParams;
    public Listeners.PopoverLoadedListener loadedListener;
    /**
     * A single list instance, shared by every fragment getItem creates.
     */
    public ArrayList<String> mCacheFolder = new ArrayList<>();
    protected SparseArray<CustomWebViewFragment> registeredFragments = new SparseArray<>();

    public PopoverAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return mStubs != null ? mStubs.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        CustomWebViewFragment f = new CustomWebViewFragment();
        Bundle args = new Bundle();
        // The URL travels in the arguments, which the pager restores with saved state; the fields
        // below are set only on newly created fragments.
        args.putString(CustomWebViewFragment.WEBVIEW_URL, mStubs.get(position).url);
        f.setArguments(args);
        f.mCacheFolder = mCacheFolder;
        f.mCachePath = mCachePath;
        f.mOmnitureParams = mOmnitureParams;
        f.loadedListener = loadedListener;
        // pageNumber is the zero-based pager position.
        f.pageNumber = position;
        return f;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object f = super.instantiateItem(container, position);
        // Restored fragments are registered too, since this runs whether or not getItem was
        // called.
        registeredFragments.put(position, (CustomWebViewFragment) f);
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /** Reloads the other live pages so they pick up the text size changed on page position. */
    public void notifyTextChanged(int position) {
        // Example: with live pages 2, 3 and 4 and position 3, pages 2 and 4 reload; pages that
        // aren't live are skipped.
        for (int i = 0; i < registeredFragments.size(); i++) {
            if (registeredFragments.keyAt(i) != position) {
                registeredFragments.valueAt(i).reloadWebView();
            }
        }
    }
}
