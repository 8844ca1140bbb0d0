/*
 * Opens the reader from template buttons or a dispatched loadDigitalEdition event after a Host
 * login, optionally after registering a Backend purchase, and then steps past the two help
 * screens. The tests turn and jump pages by toolbar buttons, page taps, thumbnails, menus, search
 * and the pages grid, and check the page label, the pager position, the Backend hits and the
 * stored edition rows. Page taps go through the shown V3_PDFViewCtrl's tool manager at
 * page-relative points, and pinches and pans are dispatched as built multi-pointer MotionEvents.
 * Every wait uses the longer settle here, quiet for 2.5 s and at most 60 s.
 */
package com.sollario.infinity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;
import android.support.v4.view.ViewPager;

import com.sollario.backend.Backend;
import com.sollario.infinity.activities.FragmentHolderActivity;
import com.sollario.infinity.activities.InfinityPagesActivity;
import com.sollario.infinity.activities.InfinityReaderActivity;
import com.sollario.infinity.activities.InfinityReaderHelpActivity;
import com.sollario.infinity.activities.MainActivity;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.fragments.TemplateFragment;
import com.sollario.infinity.reader.fragments.ReaderFragment;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl;
import com.sollario.readersdkv3.activities.sections.reader.V3_Reader_Activity;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader opened from the main template's Read button. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * A new instance per test gives each test its own empty activity stack.
     */
    Host host = new Host();

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
    }

    /** Launches, passes the login gate, taps Read on row `row` (0 = ed3, 1 = ed2, 2 = ed1). */
    private void read(int row, boolean paid) {
        // When paid is true, pub1 is registered as bought with a null user before launch;
        // otherwise nothing is bought.
        login(paid ? "pub1" : null);
        tag("readButton_" + row).performClick();
        settle();
    }

    private void login(String bought) {
        if (bought != null) Backend.registerPurchase(null, bought);
        host.launchAndLogIn();
    }

    private void settle() {
        // Longer than Host's default of 1500 ms quiet and 30 s at most, so the run counts as quiet
        // only after 2.5 s with nothing due.
        host.settle(2500, 60000);
    }

    /** Taps both help screens away and returns the reader. */
    private ReaderFragment skipHelp() {
        // The help has two screens, each dismissed by one click on rootView; after settle, the top
        // must be the reader activity or the cast fails.
        assertTrue(host.top() instanceof InfinityReaderHelpActivity);
        host.top().findViewById(R.id.rootView).performClick();
        host.top().findViewById(R.id.rootView).performClick();
        settle();
        return ((InfinityReaderActivity) host.top()).getReaderView().readerFragment;
    }

    private View tag(String t) {
        return host.top().getWindow().getDecorView().findViewWithTag(t);
    }

    private V3_PDFViewCtrl shownPage(View v) {
        // getGlobalVisibleRect is false for a page lying wholly off screen, so the depth-first
        // search skips those and returns the first control that shows.
        if (v instanceof V3_PDFViewCtrl && v.getGlobalVisibleRect(new android.graphics.Rect())) return (V3_PDFViewCtrl) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V3_PDFViewCtrl c = shownPage(((ViewGroup) v).getChildAt(i));
            if (c != null) return c;
        }
        return null;
    }

    /** A tap at a point of the shown page, given as fractions of the page from its top-left. */
    private void tap(ReaderFragment rf, double fx, double fy) {
        V3_PDFViewCtrl c = shownPage(rf.getView());
        // Fractions are scaled by 595 and 842 page points, with y flipped because PDF page space
        // rises from the bottom; for example, fy 0.95 gives y = 842 × 0.05 ≈ 42.1, near the page's
        // foot.
        double[] p = c.convPagePtToScreenPt(595 * fx, 842 * (1 - fy), 1);
        long t = SystemClock.uptimeMillis();
        // The tap goes straight to the tool manager with a single ACTION_UP event, bypassing
        // gesture detection.
        c.getToolManager().onSingleTapConfirmed(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, (float) p[0], (float) p[1], 0));
    }

    /** The one shown arrow of that kind among the reader's page views. */
    private static View arrow(ReaderFragment rf, int id) {
        ArrayList<View> found = new ArrayList<>();
        collect(rf.getView(), id, found);
        // Fails unless exactly one arrow with that id is visible, so a stray visible arrow on
        // another page view also fails.
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static void collect(View v, int id, ArrayList<View> out) {
        // Only the view's own visibility is checked, not its parents', and the recursion continues
        // into hidden groups as well.
        if (v.getId() == id && v.getVisibility() == View.VISIBLE) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    /** The shown view with that text, or null. */
    private static View shownText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Unlike collect, isShown needs every ancestor to be visible too, so a view inside a
        // hidden overlay does not count.
        for (View v : found) if (v.isShown()) return v;
        return null;
    }

    /** One touch event into the view, with a finger at each x, y pair. */
    private static void touch(View v, int action, float... xy) {
        // Each x, y pair is one pointer; with an odd number of values, the last one is dropped.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < props.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // All pointers share one event, with down time and event time equal, no meta or button
        // state, and precision 1; the pointer index carried in action picks which finger goes down
        // or up.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void menu(String title) {
        click("menuButton");
        // Every menu item whose title matches is fired through the listener directly; if none
        // matches, the menu is left open and nothing happens.
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < pm.getMenu().size(); i++)
            if (pm.getMenu().getItem(i).getTitle().toString().equals(title))
                shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().getItem(i));
    }

    private void click(String t) {
        tag(t).performClick();
        settle();
    }

    private static <T extends View> T first(View v, Class<T> c) {
        // Depth-first, checking v itself first, so the outermost match in tree order wins.
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T f = first(((ViewGroup) v).getChildAt(i), c);
            if (f != null) return f;
        }
        return null;
    }

    private static void pick(AdapterView<?> list, int position) {
        // Passes no item view and uses the position as the id, so listeners must not depend on
        // either.
        list.performItemClick(null, position, position);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void readShowsHelpThenPagesThatTurnAndDownload() {
        read(0, true);
        ReaderFragment rf = skipHelp();
        TemplatesTest.assertLabelsFit(host.top().getWindow().getDecorView());
        assertEquals("A1", rf.getPageNumber());
        assertFalse(Backend.hits("/pdf/ed3/1.pdf").isEmpty());
        click("nextButton");
        assertEquals("A2", rf.getPageNumber());
        // The analytics hit for A2 shows that the page turn reported its load.
        assertTrue(Backend.hits("/collect").toString().contains("ea=PageLoaded&el=A2"));
        click("firstPageButton");
        assertEquals("A1", rf.getPageNumber());

        // A tap near the foot of the page shows the thumbnail strip and makes the toolbar
        // INVISIBLE; a second tap brings the toolbar back, and a third opens the strip again for
        // the thumbnail pick.
        tap(rf, 0.5, 0.95);
        View thumbs = rf.getView().findViewById(R.id.readerFragment_thumbnailsContainer);
        assertEquals(View.VISIBLE, thumbs.getVisibility());
        assertEquals(View.INVISIBLE, tag("toolbar").getVisibility());
        assertTrue(host.describe().contains("B2"));
        tap(rf, 0.5, 0.95);
        assertEquals(View.VISIBLE, tag("toolbar").getVisibility());

        tap(rf, 0.5, 0.95);
        ArrayList<View> b1 = new ArrayList<>();
        thumbs.findViewsWithText(b1, "B1", View.FIND_VIEWS_WITH_TEXT);
        View cell = b1.get(0);
        while (!cell.hasOnClickListeners()) cell = (View) cell.getParent();
        cell.performClick();
        settle();
        assertEquals("B1", rf.getPageNumber());
        arrow(rf, R.id.pdfPage_arrow_right_down).performClick();
        settle();
        assertEquals(1, rf.verticalPageNumber);
        arrow(rf, R.id.pdfPage_arrow_right_up).performClick();
        settle();
        assertEquals(0, rf.verticalPageNumber);

        // The added land qualifier only takes effect once the top controller applies
        // configurationChange; the four pages then form three groups, with A2 and B1 shown
        // together.
        RuntimeEnvironment.setQualifiers("+land");
        host.stack.get(host.stack.size() - 1).configurationChange();
        settle();
        assertEquals(3, rf.pageGroups.size());
        assertEquals("A2 - B1", rf.getPageNumber());
        TemplatesTest.assertLabelsFit(host.top().getWindow().getDecorView());

        menu(host.top().getString(R.string.reader_download));
        settle();
        // Fetching page 4 and a stored download_state of 4 show that the menu download finished
        // through Host.completeDownloads.
        assertFalse(Backend.hits("/pdf/ed3/4.pdf").isEmpty());
        assertEquals(4, new PS_EditionDataSource(host.top()).getEdition("ed3").download_state);
    }

    @Test
    public void customMenuOverlayAndArticlePopover() {
        login("pub1");
        // The edition is downloaded before it is read, so the thumbnails that follow come from
        // local files.
        click("downloadButton_1");
        click("readButton_1");
        ReaderFragment rf = skipHelp();
        assertTrue(host.describe().contains("Overlay note"));

        // Downloaded: the strip's thumbnails are decoded from the edition's files.
        tap(rf, 0.5, 0.95);
        settle();
        ArrayList<View> thumbs = new ArrayList<>();
        collect(rf.getView().findViewById(R.id.readerFragment_thumbnailsContainer), R.id.thumbnail_imageView, thumbs);
        assertFalse(thumbs.isEmpty());
        for (View t : thumbs) assertTrue(((ImageView) t).getDrawable() instanceof BitmapDrawable);
        tap(rf, 0.5, 0.95);

        // A pinch hides the page's overlays while it lasts, then lays them out at the new zoom; a pan moves them.
        V3_PDFViewCtrl page = shownPage(rf.getView());
        // The note's width before the pinch is the baseline for the zoom check.
        int width = shownText(page, "Overlay note").getWidth();
        float x = page.getWidth() / 2f, y = page.getHeight() / 3f;
        touch(page, MotionEvent.ACTION_DOWN, x - 100, y);
        // The second finger joins at pointer index 1, and the moves spread the fingers from 200 to
        // 300 px apart, zooming in.
        touch(page, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 100, y, x + 100, y);
        touch(page, MotionEvent.ACTION_MOVE, x - 120, y, x + 120, y);
        touch(page, MotionEvent.ACTION_MOVE, x - 150, y, x + 150, y);
        settle();
        // The note stays hidden while both fingers are down.
        assertNull(shownText(page, "Overlay note"));
        touch(page, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 150, y, x + 150, y);
        touch(page, MotionEvent.ACTION_UP, x - 150, y);
        settle();
        View note = shownText(page, "Overlay note");
        assertTrue(note.getWidth() > width);
        int[] before = new int[2], after = new int[2];
        note.getLocationInWindow(before);
        // A one-finger drag of 60 px up and to the left must move the note up and to the left as
        // well.
        touch(page, MotionEvent.ACTION_DOWN, x, y);
        touch(page, MotionEvent.ACTION_MOVE, x - 60, y - 60);
        touch(page, MotionEvent.ACTION_UP, x - 60, y - 60);
        settle();
        note.getLocationInWindow(after);
        assertTrue(after[0] < before[0] && after[1] < before[1]);

        // A tap at a quarter of the page's height lands on the article area and opens its popover
        // with a fetch of the article JSON.
        tap(rf, 0.5, 0.25);
        settle();
        assertTrue(host.top() instanceof FragmentHolderActivity);
        assertFalse(Backend.hits("/popovers/article.json?eguid=ed2&id=a1").isEmpty());
        WebView web = first(host.top().getWindow().getDecorView(), WebView.class);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:ed@example.com?subject=Hi%20there&body=Read%20this%3A%20page%202");
        // Taking the started intent here removes it before Host.step can start it; EXTRA_INTENT
        // holds the mail intent, with the body decoded from the link.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Read this: page 2", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // Host.step removes the finishing popover on settle and resumes the reader below it.
        host.top().finish();
        settle();

        menu("Section B");
        settle();
        assertEquals("B1", rf.getPageNumber());
        menu("Share");
        // Taken before any settle, so the share intent is read rather than started.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).endsWith("share?eid=ed2&pnum=B1"));

        menu("Pages");
        settle();
        assertTrue(host.top() instanceof InfinityPagesActivity);
        // Grid position 3 is the fourth page, A1 A2 B1 B2 in order, so B2.
        pick((AdapterView<?>) host.top().findViewById(R.id.pages_grid), 3);
        settle();
        assertEquals("B2", rf.getPageNumber());

        menu("Subscribe");
        settle();
        assertTrue(host.describe(), host.describe().contains("Subscribe to Pub One"));
        host.top().finish();
        settle();
        menu("Latest edition");
        settle();
        // The same ReaderFragment switches to ed3 at its first page instead of a new reader
        // opening.
        assertEquals("ed3", rf.edition.editionguid);
        assertEquals("A1", rf.getPageNumber());
    }

    @Test
    public void searchJumpsToTheFoundPageAndNoReaderViewOpensTheV3Reader() {
        read(2, true);
        ReaderFragment rf = skipHelp();
        click("searchButton");
        ((EditText) host.top().findViewById(R.id.fragment_search_queryText)).setText("Article a3");
        host.top().findViewById(R.id.fragment_search_submitButton).performClick();
        settle();
        AdapterView<?> list = host.top().findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        pick(list, 0);
        settle();
        assertTrue(host.top() instanceof InfinityReaderActivity);
        assertEquals("B1", rf.getPageNumber());
        click("searchButton");
        ((RadioButton) host.top().findViewById(R.id.archive_rb)).setChecked(true);
        ((EditText) host.top().findViewById(R.id.fragment_search_queryText)).setText("Page 2");
        host.top().findViewById(R.id.fragment_search_submitButton).performClick();
        settle();
        pick((AdapterView<?>) host.top().findViewById(android.R.id.list), 0);
        settle();
        assertEquals("ed3", rf.edition.editionguid);
        assertEquals("Issue 3", rf.edition.name);
        assertEquals("A2", rf.getPageNumber());

        host.top().finish();
        settle();
        // With readerViewId cleared, Read opens V3_Reader_Activity, which fetches ed2's page list
        // once and shows a page with its document loaded.
        InfinityApplication.getInstance().readerViewId = null;
        click("readButton_1");
        assertTrue(host.top() instanceof V3_Reader_Activity);
        assertEquals(1, Backend.hits("/pagelists/ed2.json").size());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.readerFragment_pager).getVisibility());
        assertNotNull(shownPage(host.top().findViewById(R.id.readerFragment_pager)).getDoc());
    }

    @Test
    public void unpaidReadOpensTheAccountDialogAndFreePagesOpenWithAPageLimit() {
        read(0, false);
        // Without a purchase, Read stays on MainActivity, shows the account dialog and fetches no
        // page list.
        assertTrue(host.top() instanceof MainActivity);
        assertTrue(host.describe(), host.describe().contains("You are logged in as sam"));
        assertTrue(Backend.hits("/pagelists/").isEmpty());
        ((android.support.v4.app.DialogFragment) ((MainActivity) host.top()).getSupportFragmentManager().findFragmentByTag("logout")).dismiss();
        // freePages of "2" lets the unpaid Read through; once the help is finished, the activity
        // on top carries that limit in its readerBundle.
        InfinityApplication.getInstance().freePages = "2";
        click("readButton_0");
        assertTrue(host.top() instanceof InfinityReaderHelpActivity);
        host.top().finish();
        settle();
        assertEquals("2", host.top().getIntent().getBundleExtra("readerBundle").getString("pageLimit"));
    }

    /** The page the pager shows. */
    private static String shown(ReaderFragment rf) {
        // Index chain: the pager's current item picks a page group, and the first page of that
        // group's first list gives the number.
        return rf.pageGroups.get(((ViewPager) rf.getView().findViewById(R.id.readerFragment_pager)).getCurrentItem()).get(0).get(0).pageNum;
    }

    /** Right-to-left (pub2's ed4): opened by a loadDigitalEdition event, it starts at the right end on page 1. */
    @Test
    public void rightToLeftEditionTurnsJumpsAndLabelsThumbnailsFromTheRight() throws Exception {
        login("pub2");
        TemplateFragment f = (TemplateFragment) ((MainActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.layout_fragmentContainer);
        f.viewMaker.eventMinion.mDispatcher.dispatch(new Event(new JSONObject(
                "{'action':'loadDigitalEdition','params':{'editionguid':'ed4','publicationguid':'pub2','pagecount':'4'}}")), f.viewMaker.rootView, null);
        settle();
        ReaderFragment rf = skipHelp();
        // The first group holds page 4, yet the pager shows 1, so the right-to-left edition opens
        // at its right end.
        assertEquals("4", rf.pageGroups.get(0).get(0).get(0).pageNum);
        assertEquals("1", shown(rf));
        // In right to left, prevButton moves forward, from page 1 to page 2.
        click("prevButton");
        assertEquals("2", shown(rf));
        assertEquals("2", rf.getPageNumber());

        tap(rf, 0.5, 0.95);
        ArrayList<View> four = new ArrayList<>();
        rf.getView().findViewById(R.id.readerFragment_thumbnailsContainer).findViewsWithText(four, "4", View.FIND_VIEWS_WITH_TEXT);
        View cell = four.get(0);
        while (!cell.hasOnClickListeners()) cell = (View) cell.getParent();
        // Position 0 of the strip's adapter is page 4, so the thumbnails are ordered from the
        // right.
        assertEquals("4", ((ReaderPage) ((AdapterView<?>) cell.getParent()).getItemAtPosition(0)).pageNum);
        cell.performClick();
        settle();
        assertEquals("4", shown(rf));

        menu("Pages");
        settle();
        // Grid position 2 shows page 3, so the pages grid keeps the natural order even though the
        // pager is reversed.
        pick((AdapterView<?>) host.top().findViewById(R.id.pages_grid), 2);
        settle();
        assertEquals("3", shown(rf));
        assertEquals("4", new PS_EditionDataSource(host.top()).getEdition("ed4").pages);

        // Spreads in landscape: each page's thumbnail keeps its own number, the cover 1.
        RuntimeEnvironment.setQualifiers("+land");
        host.stack.get(host.stack.size() - 1).configurationChange();
        settle();
        ArrayList<View> labels = new ArrayList<>();
        collect(rf.getView().findViewById(R.id.readerFragment_thumbnailsContainer), R.id.pagination, labels);
        ArrayList<String> numbers = new ArrayList<>();
        for (View l : labels) numbers.add(((TextView) l).getText().toString());
        // Sorting makes the check independent of strip order: each page keeps its own label,
        // exactly once.
        java.util.Collections.sort(numbers);
        assertEquals("[1, 2, 3, 4]", numbers.toString());
    }
}
