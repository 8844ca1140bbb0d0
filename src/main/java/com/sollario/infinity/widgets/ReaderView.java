package com.sollario.infinity.widgets;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.RelativeLayout;

import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.reader.fragments.ReaderFragment;

/**
 * Template component that hosts the edition reader: its ReaderFragment is created with the view and
 * added into it when the view is attached to the activity's window.
 */
public class ReaderView extends RelativeLayout {

    public ReaderFragment readerFragment;
    public Bundle readerBundle;
    public String foregroundColour;

    public ReaderView(Context context) {
        super(context);
        // A generated id gives the fragment transaction a container to add into.
        setId(generateViewId());
        readerFragment = new ReaderFragment();
        // The fragment reports page changes, and tracks page views, only while a listener is set.
        readerFragment.pageChangeListener = new Listeners.ValueChangeListener() {
            @Override
            public void valueChanged(String key, String value) {}
        };
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // Guards against adding the fragment a second time when the view is attached again.
            if (!readerFragment.isAdded()) {
                if (foregroundColour != null) {
                    // The colour is set before the transaction is committed.
                    readerFragment.foregroundColour = foregroundColour;
                }
                ((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction()
                        .add(getId(), readerFragment).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
