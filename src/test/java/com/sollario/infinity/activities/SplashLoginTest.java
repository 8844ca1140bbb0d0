/*
 * Robolectric tests of the splash-screen login gate and the account dialogs. Each test starts from
 * a freshly reset Backend, launches the app through Host and then checks three things: which
 * activity ends up on top, the latest toast, and which backend requests were recorded. Helpers
 * seed a stored login in shared preferences, fill and submit the login form, and find views by
 * their visible text. The refreshRules test calls MainActivity's refresh-delay and
 * relaunch-by-date checks directly on a plain instance, without launching it.
 */
package com.sollario.infinity.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.sollario.backend.Backend;
import com.sollario.infinity.Host;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Splash, the app-2832 login gate, relaunch, GasEngineerLoginDialog and GasEngineerLogoutDialog. */
@RunWith(RobolectricTestRunner.class)
public class SplashLoginTest {
    Host host = new Host();
    /**
     * The application context, used for preferences, string resources and the connectivity
     * service.
     */
    Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
    }

    /**
     * Runs after every launch and click so that login requests and activity switches have happened
     * before the test asserts. The limits passed here are longer than those TrackingTest uses.
     */
    private void settle() {
        host.settle(2500, 90000);
    }

    /** Someone who logged in on an earlier run: the stored login that the splash re-verifies. */
    private void storedLogin() {
        // commit() writes synchronously, so the stored login is in place before launch() starts
        // the app.
        ctx.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE).edit().putBoolean("loggedIn", true)
                .putString("loginUsername", "sam").putString("loginPassword", "gas123").commit();
    }

    /**
     * Depth-first search for the first TextView, or subclass such as a Button, whose text equals
     * the given text exactly; it returns null when nothing matches.
     */
    private View byText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        // Only ViewGroups are descended into; a leaf that doesn't match ends this branch.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = byText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Fills both fields and clicks login on whichever activity holds the form, which is the splash
     * or MainActivity in the logout test.
     */
    private void logIn(Activity a, String user, String pass) {
        ((EditText) a.findViewById(R.id.username)).setText(user);
        ((EditText) a.findViewById(R.id.password)).setText(pass);
        a.findViewById(R.id.login).performClick();
        settle();
    }

    /**
     * The top activity is the splash while the gate is shut, or MainActivity once a login has been
     * verified.
     */
    private Activity launch() {
        host.launch(MainActivity.class);
        settle();
        return host.top();
    }

    /**
     * String.valueOf turns a missing toast into the text "null", so calls like startsWith below
     * don't throw.
     */
    private String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private boolean loggedIn() {
        return InfinityApplication.getInstance().isLoggedIn();
    }

    @Test
    public void storedLoginIsReverifiedAndTheSplashClosesOnItsOwn() {
        // The account is registered before launch, so re-verifying the stored credentials
        // succeeds.
        Backend.registerAccount("sam", "gas123");
        storedLogin();
        Activity main = launch();
        assertTrue(main instanceof MainActivity);
        assertTrue(host.describe(), host.describe().contains("Issue 3"));
        // Exactly one edition feed request and one access check are made, and the check carries
        // the stored user and password.
        assertEquals(1, Backend.hits("/editions/pub1.xml").size());
        assertEquals(1, Backend.hits("/api/2832/access?user=sam&pass=gas123").size());
    }

    @Test
    public void refusedLoginKeepsTheGateShut() {
        Activity splash = launch();
        // The splash image must already be a 360-pixel-wide bitmap before any login.
        Drawable quick = ((ImageView) splash.findViewById(R.id.imageView)).getDrawable();
        assertTrue(quick instanceof BitmapDrawable && quick.getIntrinsicWidth() == 360);
        // No account is registered, so the backend refuses these credentials.
        logIn(splash, "eve", "guess");
        assertEquals(ctx.getString(R.string.ge_dialog_login_failed), toast());
        assertTrue(host.top() == splash && !splash.isFinishing());
        assertFalse(loggedIn());
    }

    @Test
    public void expiredStoredLoginAsksForTheLoginAgain() {
        storedLogin();
        Activity splash = launch();
        // The stored login exists but no matching account is registered, so the check fails with
        // the expiry message.
        assertTrue(toast(), toast().startsWith("Your access has expired"));
        assertTrue(host.top() == splash && !splash.isFinishing());
        // The splash stays open, so registering the account and logging in again from it leads
        // straight to MainActivity.
        Backend.registerAccount("sam", "gas123");
        logIn(splash, "sam", "gas123");
        assertTrue(host.describe(), host.top() instanceof MainActivity && host.describe().contains("Issue 3"));
    }

    @Test
    public void relaunchAfterTheRefreshTimeOrAProcessRestart() {
        // Launching the inner activity directly imitates a restored process. MainActivity must end
        // up at the bottom of host.stack with the splash above it.
        host.launch(InfinityActivity.class);   // a restarted process brings back the last screen
        settle();
        assertTrue(host.stack.get(0).get() instanceof MainActivity);
        assertTrue(host.top() instanceof InfinitySplashscreenActivity);

        // The hit log is cleared here, so the count at the end covers only this login and the
        // relaunch.
        Backend.reset();
        Backend.registerAccount("sam", "gas123");
        logIn(host.top(), "sam", "gas123");
        Activity main = host.top();
        // A one-minute refresh time; pausing and resuming straight away is within it, so
        // MainActivity stays on top.
        InfinityApplication.getInstance().mRefreshTime = "1m";
        host.stack.get(0).pause().resume();
        settle();
        assertTrue(host.top() == main && !Backend.hits("/").contains("/"));
        host.stack.get(0).pause();
        // Backdating the launch time by 61 000 ms exceeds the 60 000 ms of "1m", so the next
        // resume relaunches.
        ctx.getSharedPreferences("launchTimeFile", Context.MODE_PRIVATE).edit()
                .putLong("launchTime", System.currentTimeMillis() - 61000).commit();
        host.stack.get(0).resume();
        settle();
        // A new MainActivity replaces the old one, which is destroyed, and the relaunch makes a
        // second access check.
        assertTrue(host.top() != main && host.top() instanceof MainActivity && main.isDestroyed());
        assertEquals(2, Backend.hits("/api/2832/access").size());
    }

    @Test
    public void refreshRules() {
        MainActivity a = new MainActivity();
        // The delay is the number times its unit in ms, for example 2h = 2 × 3 600 000 = 7 200
        // 000.
        assertEquals(2000, a.getRefreshDelay("2s"));
        assertEquals(120000, a.getRefreshDelay("2m"));
        assertEquals(7200000, a.getRefreshDelay("2h"));
        assertEquals(172800000, a.getRefreshDelay("2d"));
        // Calendar months count from zero, so (2025, 0, 1, 12) is 1 January 2025 at 12:30, and
        // (2024, 11, 31, 23) is 31 December at 23:30.
        long now = at(2025, 0, 1, 12), lastYear = at(2024, 11, 31, 23), today = at(2025, 0, 1, 1);
        // With the last launch on the previous evening, refresh hour 11 must trigger a relaunch,
        // but refresh hour 12 must not.
        assertTrue(a.isRelaunchRequiredByDate(now, lastYear, "11"));
        assertFalse(a.isRelaunchRequiredByDate(now, lastYear, "12"));
        // A launch earlier today before the refresh hour still leaves today's refresh to come, one after it doesn't.
        assertTrue(a.isRelaunchRequiredByDate(now, today, "11"));
        assertFalse(a.isRelaunchRequiredByDate(now, at(2025, 0, 1, 11), "10"));
    }

    private static long at(int y, int m, int d, int h) {
        Calendar c = Calendar.getInstance();
        // set() leaves the seconds and milliseconds of the current time untouched, so only the
        // hour and the minute 30 are fixed.
        c.set(y, m, d, h, 30);
        return c.getTimeInMillis();
    }

    @Test
    public void loginFormChecksTogglesAndFaq() {
        Activity splash = launch();
        // A password of a single space counts as blank.
        logIn(splash, "sam", " ");
        assertEquals(ctx.getString(R.string.errors_blankUserPass), toast());
        // Removing the active network makes the next attempt fail offline, and no /api/ request is
        // sent.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        logIn(splash, "sam", "gas123");
        assertEquals(ctx.getString(R.string.errors_notAvailableOffline), toast());
        assertTrue(Backend.hits("/api/").isEmpty());

        TextView title = splash.findViewById(R.id.title);
        EditText user = splash.findViewById(R.id.username);
        Button toggle = splash.findViewById(R.id.userTypeToggleBtn);
        // The first toggle switches to the engineer form, which changes the title and hint and
        // clears the username. The second toggle restores the user form.
        toggle.performClick();
        assertEquals(ctx.getString(R.string.ge_dialog_engineer_log_in), title.getText().toString());
        assertEquals(ctx.getString(R.string.ge_dialog_engineer_licence_number), user.getHint().toString());
        assertEquals("", user.getText().toString());
        toggle.performClick();
        assertEquals(ctx.getString(R.string.ge_dialog_user_log_in), title.getText().toString());
        assertEquals(ctx.getString(R.string.ge_dialog_button_engineers), toggle.getText().toString());

        TextView blurb = splash.findViewById(R.id.blurb);
        ((Spanned) blurb.getText()).getSpans(0, blurb.length(), URLSpan.class)[0].onClick(blurb);
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        ViewSwitcher faq = splash.findViewById(R.id.viewSwitcher);
        // The FAQ button shows the switcher's second child, and the close button goes back to the
        // first.
        splash.findViewById(R.id.faqsBtn).performClick();
        assertEquals(1, faq.getDisplayedChild());
        splash.findViewById(R.id.closeBtn).performClick();
        assertEquals(0, faq.getDisplayedChild());
    }

    @Test
    public void logoutDialogThenLogInAgainFromTheTemplate() {
        Backend.registerAccount("sam", "gas123");
        storedLogin();
        Activity main = launch();
        // The "Log in" view on MainActivity opens the logout dialog while logged in and the login
        // form once logged out.
        View account = byText(main.getWindow().getDecorView(), "Log in");
        account.performClick();
        settle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(host.describe(), host.describe().contains("You are logged in as sam."));
        // Cancel must dismiss the dialog and keep the user logged in.
        d.findViewById(R.id.logout_cancel).performClick();
        settle();
        assertTrue(loggedIn() && !d.isShowing());
        account.performClick();
        settle();
        // Confirm logs the user out and shows the success toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.logout_confirm).performClick();
        settle();
        assertEquals(ctx.getString(R.string.toasts_logoutSuccessful), toast());
        assertFalse(loggedIn());
        // Logged out, the same view now shows the login form inside MainActivity, which is why
        // logIn is called with main.
        account.performClick();
        settle();
        logIn(main, "sam", "gas123");
        assertTrue(loggedIn());
        // After a successful login the form is gone from MainActivity.
        assertTrue(host.describe(), main.findViewById(R.id.username) == null);
    }
}
