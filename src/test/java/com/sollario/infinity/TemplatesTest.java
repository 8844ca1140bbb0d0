/*
 * Drives the main template and its popups through Host on Robolectric with native graphics, so
 * button text is actually laid out and measured. launch logs in and checks the edition list and
 * labels. view finds a view by tag in the front activity's window, and tap clicks it and lets Host
 * settle. The tests cover an unentitled download opening a login popup, logging out into a
 * transparent popup and back, and a tablet layout that rotates and shows popups in a dimmed light
 * box.
 */
package com.sollario.infinity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.sollario.backend.Backend;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.LightBoxActivity;
import com.sollario.infinity.activities.MainActivity;
import com.sollario.infinity.activities.TransparentInfinityActivity;
import com.sollario.infinity.fragments.TemplateFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main template, its events and the popups they open. Native graphics measure the labels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplatesTest {
    Host host = new Host();

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
    }

    /** Launches and passes the app-2832 login gate (full screen on a phone, a dialog on a tablet). */
    private void launch() {
        host.launchAndLogIn();
        assertTrue(host.describe(), host.top() instanceof MainActivity && host.describe().contains("Issue 3"));
        assertLabelsFit(host.top().getWindow().getDecorView());
    }

    /** Every shown template button shows its whole label: one line, as high as its box less padding at most. */
    static void assertLabelsFit(View v) {
        if (v instanceof Button && v.isShown()) {
            Button b = (Button) v;
            // A label wrapped onto a second line would be partly hidden.
            assertEquals(b.getTag() + " '" + b.getText() + "'", 1, b.getLayout().getLineCount());
            // The laid-out text height must fit within the button's height less its top and bottom
            // padding.
            assertTrue(b.getTag() + " '" + b.getText() + "'", b.getLayout().getHeight() <= b.getHeight() - b.getTotalPaddingTop() - b.getTotalPaddingBottom());
        }
        // Recurses into every child; for a view that is not a group, the condition fails at once
        // and nothing is visited.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) assertLabelsFit(((ViewGroup) v).getChildAt(i));
    }

    /**
     * Searches the whole window of the front activity, so each call sees the screen currently
     * shown.
     */
    private View view(String tag) {
        return host.top().getWindow().getDecorView().findViewWithTag(tag);
    }

    private void tap(String tag) {
        view(tag).performClick();
        host.settle();
    }

    @Test
    public void unentitledDownloadOpensThePopupWhoseEventsRunByTrigger() {
        launch();
        tap("downloadButton_0");
        // On a phone, the download without entitlement opens the popup as an InfinityActivity.
        assertEquals(InfinityActivity.class, host.top().getClass());
        assertTrue(host.describe(), host.describe().contains("Subscribe to Pub One"));
        // The login error starts out hidden.
        assertEquals(View.GONE, view("loginError").getVisibility());
        assertLabelsFit(host.top().getWindow().getDecorView());

        // Recreated from saved state, the popup holds one template: not the restored one and a new one.
        host.stack.get(host.stack.size() - 1).recreate();
        host.settle();
        int templates = 0;
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) if (f instanceof TemplateFragment) templates++;
        assertEquals(1, templates);

        // Log in runs only its onClick action; the failure fires onLoginUnSucessful, which shows the error.
        ((EditText) view("username")).setText("sam");
        ((EditText) view("password")).setText("wrong");
        tap("loginButton");
        // A wrong password keeps the popup in front.
        assertEquals(InfinityActivity.class, host.top().getClass());
        assertEquals(View.VISIBLE, view("loginError").getVisibility());

        // Success fires onLoginSucessful: closeView ends the popup.
        ((EditText) view("password")).setText("gas123");
        tap("loginButton");
        assertEquals(MainActivity.class, host.top().getClass());
    }

    @Test
    public void logoutPopupIsTransparentUpClosesItAndMainReloads() {
        launch();
        // Kept so it can be compared with the title after returning from the popup.
        View title = view("title");
        tap("logoutButton");
        assertEquals(TransparentInfinityActivity.class, host.top().getClass());
        assertTrue(host.describe(), host.describe().contains("You are logged out"));

        // Up arrives as the home menu item and closes the transparent popup.
        shadowOf(host.top()).clickMenuItem(android.R.id.home);
        host.settle();
        assertEquals(MainActivity.class, host.top().getClass());
        // Logging out set updateRequired: the template is built afresh on return.
        assertNotSame(title, view("title"));
        assertTrue(host.describe(), host.describe().contains("Issue 3"));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void tabletRotatesTheTemplateAndOpensPopupsInALightBox() {
        launch();
        View list = view("editions");
        assertTrue(list.getLayoutParams().width < list.getLayoutParams().height);   // portrait 360x436
        // The test keeps using the same list view afterwards, so its layout params must change in
        // place after the configuration change.
        RuntimeEnvironment.setQualifiers("+land");
        host.stack.get(host.stack.size() - 1).configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        host.settle();
        // 2 × 236 = 472 is less than 560, so this check holds only for the landscape size, not for
        // 360x436.
        assertTrue(list.getLayoutParams().width > 2 * list.getLayoutParams().height);   // landscape 560x236
        // In landscape the cells are stacked vertically.
        assertTrue(view("cell_1").getTop() > view("cell_0").getBottom());
        assertLabelsFit(host.top().getWindow().getDecorView());

        tap("downloadButton_0");
        assertEquals(LightBoxActivity.class, host.top().getClass());
        assertTrue(host.describe(), host.describe().contains("Subscribe to Pub One"));
        // The light box dims the template behind it.
        assertTrue((host.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
        assertLabelsFit(host.top().getWindow().getDecorView());
        // Back closes the light box and returns to the template.
        host.top().onBackPressed();
        host.settle();
        assertEquals(MainActivity.class, host.top().getClass());
    }
}
