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
            // Reuse the fragment kept across recreation rather than adding a second one.
            if (fragment == null) {
                fragment = new ReaderFragment();
                getSupportFragmentManager().beginTransaction().add(R.id.v3reader_container, fragment).commit();
            }
            // No menu bar here to show or hide; the fragment reports its state to this callback.
            fragment.menuHiderCallback = new Listeners.MenuHiderCallback() {
                @Override
                public void callBack(int visibility) {}
            };
            // Set on every setupViews, restored fragments included, since these fields do not
            // survive recreation.
            fragment.pageChangeListener = new com.sollario.infinity.components.Listeners.ValueChangeListener() {
                @Override
                public void valueChanged(String key, String value) {}
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The edition is handed over once the fragment has its views, as InfinityReaderActivity does: a "readerBundle"
     *  argument would load the page list twice, and the second pager's teardown cancels the first page's download. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        try {
            // Only on first creation, not on restore.
            if (savedInstanceState == null)
                ((ReaderFragment) getSupportFragmentManager().findFragmentById(R.id.v3reader_container)).updateReader(getIntent().getBundleExtra("readerBundle"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
