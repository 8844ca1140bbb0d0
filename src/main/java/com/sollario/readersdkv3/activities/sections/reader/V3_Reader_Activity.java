package com.sollario.readersdkv3.activities.sections.reader;

import android.os.Bundle;

import com.sollario.infinity.R;
import com.sollario.infinity.activities.BasicActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.reader.fragments.ReaderFragment;

/**
 * The plain reader, without a reader template: it shows the edition named in the "readerBundle"
 * extra in a ReaderFragment.
 */
public class V3_Reader_Activity extends BasicActivity {

    @Override
    protected int getLayout() {
        return R.layout.activity_v3_reader;
    }

    @Override
    protected void setupViews() {
        try {
            ReaderFragment fragment = (ReaderFragment) getSupportFragmentManager().findFragmentById(R.id.v3reader_container);
            if (fragment == null) {
                Bundle args = new Bundle();
                args.putBundle("readerBundle", getIntent().getBundleExtra("readerBundle"));
                fragment = new ReaderFragment();
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().add(R.id.v3reader_container, fragment).commit();
            }
            // No menu bar here to show or hide; the fragment reports its state to this callback.
            fragment.menuHiderCallback = new Listeners.MenuHiderCallback() {
                @Override
                public void callBack(int visibility) {}
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
