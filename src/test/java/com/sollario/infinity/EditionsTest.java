/*
 * Drives the app in Robolectric against the local backend to check edition downloads, access
 * checks, cache handling and relaunches. Each test registers a purchase and logs in through the
 * host. It then clicks views found by tag, or dispatches template events straight through the top
 * fragment's dispatcher, settling the host after each action. Results are read from shown views,
 * toasts, dialogs, the edition data source and the files under the app's files directory. The
 * backend is started and reset around every test, so a test that stops the server leaves it usable
 * for the next.
 */
package com.sollario.infinity;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ProgressBar;

import com.sollario.backend.Backend;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.fragments.TemplateFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Edition list and latest edition, download with access check and progress, delete, cache, relaunch. */
@RunWith(RobolectricTestRunner.class)
public class EditionsTest {
    /**
     * A fresh Host per test, since JUnit builds a new instance for each test method.
     */
    Host host = new Host();
    /**
     * Set by launch(), once the host has logged in and the application exists.
     */
    InfinityApplication app;

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
    }

    @After
    public void tearDown() {
        // Start comes before reset because a test may leave the backend stopped, as the
        // download-failure test can.
        Backend.start();
        Backend.reset();
    }

    @Test
    public void downloadShowsProgressSurvivesAFailureAndDeletes() throws Exception {
        Backend.registerPurchase(null, "pub1");
        launch();
        // The server goes away as the download starts: the cell returns to Download, no record is left.
        Listeners.EditionChangeListener stopper = new Listeners.EditionChangeListener() {
            // Only downloadStarted acts, so the failure hits a download that has already begun;
            // the other callbacks do nothing.
            public void downloadStarted(String g) { Backend.stop(); }
            public void downloadFinished(String g) { }
            public void deleteEdition(String g) { }
            public void progressUpdate(String g, int p) { }
            public void deletePage(String g) { }
            public void cancelDownload(String g) { }
            public void pauseDownload(String g) { }
            public void resumeDownload(String g) { }
        };
        app.getDownloadManager().downloadChangeListeners.add(stopper);
        view("downloadButton_0").performClick();
        host.settle();
        // Removed before the restart so the second download is not cut off as well.
        app.getDownloadManager().downloadChangeListeners.remove(stopper);
        assertTrue(view("downloadButton_0").isShown());
        assertNull(app.getDownloadManager().getEditionDataSource().getEdition("ed3"));

        Backend.start();
        view("downloadButton_0").performClick();
        int seen = -1;
        // Polls for up to two minutes, stepping the host every 20 ms, until the delete button
        // shows. Any progress strictly between 0 and 100 is recorded, so the later assert proves
        // an intermediate value was shown and not only the end states.
        for (long end = System.currentTimeMillis() + 120000; !view("deleteButton_0").isShown() && System.currentTimeMillis() < end; ) {
            host.step();
            Thread.sleep(20);
            ProgressBar p = (ProgressBar) view("progress_0");
            if (p.isShown() && p.getProgress() > 0 && p.getProgress() < 100) seen = p.getProgress();
        }
        host.settle();
        assertTrue("progress shown in the cell", seen > 0);
        assertFalse(view("downloadButton_0").isShown());
        assertEquals(4, app.getDownloadManager().getEditionDataSource().getEdition("ed3").download_state);
        assertEquals(10, files("pdfs/pub1/ed3").length);

        // No keeps the edition, Yes deletes its files and record.
        view("deleteButton_0").performClick();
        // The negative button must leave the edition in place, which the check on the delete
        // button confirms before the positive run.
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(view("deleteButton_0").isShown());
        view("deleteButton_0").performClick();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(view("downloadButton_0").isShown());
        assertNull(files("pdfs/pub1/ed3"));
        assertNull(app.getDownloadManager().getEditionDataSource().getEdition("ed3"));
    }

    @Test
    public void downloadIsRefusedWithoutAccessOrWhenTheAccountLapsed() {
        // Only ed3 is bought, not the publication, so the edition in cell 1 is refused with the
        // subscribe offer.
        Backend.registerPurchase(null, "ed3");
        launch();
        view("downloadButton_1").performClick();
        host.settle();
        assertTrue(host.describe(), host.describe().contains("Subscribe to Pub One"));
        host.top().getWindow().getDecorView().findViewWithTag("closeButton").performClick();
        host.settle();

        // ed3 is bought, but the 2832 access API no longer knows the account: the login dialog comes instead.
        Backend.reset();
        view("downloadButton_0").performClick();
        host.settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your access has expired"));
        assertTrue(host.describe(), host.describe().contains("Subscriber log in"));
        // No page list was requested and no pdfs folder exists, so the refusal came before any
        // download step.
        assertTrue(Backend.hits("/pagelists").isEmpty());
        assertNull(files("pdfs"));
    }

    @Test
    public void clearCacheAndCacheSettings() throws Exception {
        Backend.registerPurchase(null, "pub1");
        launch();
        view("downloadButton_0").performClick();
        host.settle();
        // The dialog keeps the chosen period, which a start checks against the time it was chosen; OK alone keeps the saved one.
        fire("{'action':'cacheSettings'}");
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, d.getListView().getCheckedItemPosition());
        // Item 2 is picked but the dialog is dismissed without OK, so nothing is saved. The
        // interval is then written straight to prefs to show that a plain OK keeps it.
        shadowOf(d).clickOnItem(2);
        d.dismiss();
        app.getSharedPreferences("CacheOptions", 0).edit().putInt("CacheInterval", 7).commit();
        fire("{'action':'cacheSettings'}");
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(7, app.getSharedPreferences("CacheOptions", 0).getInt("CacheInterval", -1));
        fire("{'action':'cacheSettings'}");
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picking item 1 and pressing OK saves it, and the reopened dialog shows it checked.
        shadowOf(d).clickOnItem(1);
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        fire("{'action':'cacheSettings'}");
        assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
        ShadowDialog.getLatestDialog().dismiss();
        // Right after a new choice the expiry pass keeps the cached feeds.
        app.clearExpiredCache();
        assertTrue(files("feeds").length > 0);
        view("clearCacheButton").performClick();
        // Cancelling the clear-cache dialog leaves the downloaded edition untouched.
        dialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(10, files("pdfs/pub1/ed3").length);
        view("clearCacheButton").performClick();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        assertNull(files("feeds"));
        assertNull(files("pdfs"));
        assertNull(app.getDownloadManager().getEditionDataSource().getEdition("ed3"));
        assertTrue(view("downloadButton_0").isShown());

        view("downloadButton_0").performClick();
        host.settle();
        // Backdates the cache timestamp by eight days (8 × 86,400,000 ms), so the expiry pass
        // treats the cache as stale and removes the edition's files and record.
        app.getSharedPreferences("CacheOptions", 0).edit().putLong("CacheTimeStamp", System.currentTimeMillis() - 8 * 86400000L).commit();
        app.clearExpiredCache();
        assertNull(files("pdfs"));
        assertNull(app.getDownloadManager().getEditionDataSource().getEdition("ed3"));
    }

    @Test
    public void latestEditionAndRelaunches() throws Exception {
        Backend.registerPurchase(null, "pub1");
        Activity first = launch();
        String seen = host.describe();
        assertTrue(seen, seen.indexOf("Issue 3") < seen.indexOf("Issue 2") && seen.indexOf("Issue 2") < seen.indexOf("Issue 1"));
        // A download event naming only the publication, or from a cell without a downloadIdentifier, takes its latest edition.
        fire("{'action':'download'}", "cell_1");
        assertEquals(10, files("pdfs/pub1/ed3").length);
        fire("{'action':'download','params':{'downloadIdentifier':'','publicationguid':'pub1'}}");
        assertEquals(10, files("pdfs/pub1/ed3").length);
        // pub9 yields no latest edition, so the error toast is shown instead of a download.
        fire("{'action':'download','params':{'downloadIdentifier':'','publicationguid':'pub9'}}");
        assertEquals(app.getString(R.string.errors_noEditionGuid), ShadowToast.getTextOfLatestToast());

        // launchApp starts the launcher afresh; resetZone also drops the templates and edition lists.
        int templates = Backend.hits("/API/get_sub_project").size();
        fire("{'action':'launchApp'}");
        // The old activity is finishing, and a single new one remains on the host's stack that
        // still shows ed3 as downloaded.
        assertTrue(first.isFinishing() || first.isDestroyed());
        assertNotSame(first, host.top());
        assertEquals(1, host.stack.size());
        assertTrue(view("deleteButton_0").isShown());
        assertEquals(templates, Backend.hits("/API/get_sub_project").size());
        fire("{'action':'resetZone'}");
        assertEquals(templates + 1, Backend.hits("/API/get_sub_project").size());
        assertEquals("ed3", app.getLatestEdition().editionguid);
    }

    private Activity launch() {
        host.launchAndLogIn();
        app = InfinityApplication.getInstance();
        return host.top();
    }

    private View view(String tag) {
        return host.top().getWindow().getDecorView().findViewWithTag(tag);
    }

    private void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Settles after the click so the dialog's effects, such as deleting files, finish before
        // the caller asserts.
        host.settle();
    }

    /** Runs a template event on the top screen, through its event minion's dispatcher. */
    private void fire(String json) throws Exception {
        fire(json, null);
    }

    /** ... or on the view with this tag, with its feed item. */
    private void fire(String json, String tag) throws Exception {
        // The screen's template fragment sits in layout_fragmentContainer; its viewMaker holds the
        // root view, the view-to-item map and the event minion's dispatcher.
        TemplateFragment f = (TemplateFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.layout_fragmentContainer);
        View v = tag == null ? f.viewMaker.rootView : view(tag);
        // A tagged view passes its own feed item, as a tapped cell would; with no tag the root
        // view and whatever item it maps to are used.
        f.viewMaker.eventMinion.mDispatcher.dispatch(new Event(new JSONObject(json)), v, f.viewMaker.items.get(v));
        host.settle();
    }

    private String[] files(String path) {
        // File.list returns null when the folder is absent, which the tests use to assert that it
        // was deleted.
        return new File(app.getFilesDir(), path).list();
    }
}
