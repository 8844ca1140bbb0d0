/*
 * Runs purchase, restore, login, logout, OAuth and permission flows end to end through Host
 * against the Backend, with each test starting from launchAndLogIn, so the app is already logged
 * in as sam. The tests act by view tag or dialog button, and tap and ok each click, settle the
 * host and return the describe text that the assertions search. Entitlement is checked through
 * isAccessAllowed, purchasedSkus, login state and the paths recorded by Backend.hits. Purchases
 * are made to appear by registering them with IabHelper, PurchasingService or the Backend before
 * the tap that makes the app ask for them.
 */
package com.sollario.infinity;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductType;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.sollario.backend.Backend;
import com.sollario.infinity.activities.FragmentHolderActivity;
import com.sollario.infinity.activities.MainActivity;
import com.sollario.infinity.fragments.TemplateFragment;
import com.sollario.thirdparty.oauth.OAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Buying (Google and Amazon stand-ins), restoring, the template login form and logout, opening
 * subscriptions, OAuth login, and the accounts permission with the account id. The store stand-ins keep what a
 * test registers for the whole run, so each test uses skus of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
    /**
     * JUnit builds a new test instance for each test, so the Host's activity stack and its
     * completed-download and answered-permission sets start empty every time.
     */
    Host host = new Host();
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Backend.start();
        // reset follows start on every test, so the hit counts and purchases asserted later
        // reflect only this test's actions.
        Backend.reset();
    }

    @After
    public void tearDown() {
        // isGoogle is static, so a test that sets it to false would otherwise leave later tests in
        // the same JVM on the Amazon path.
        InfinityApplication.isGoogle = true;
        Backend.reset();
    }

    /** Launches, passes the app-2832 login gate and returns the application. */
    private InfinityApplication launch(boolean accountsAllowed) {
        // The grant must come before launch so the app finds GET_ACCOUNTS already held at start;
        // with false, the accounts test sees the app ask for it.
        if (accountsAllowed) shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        host.launchAndLogIn();
        return InfinityApplication.getInstance();
    }

    private View view(String tag) {
        // Searches only the top activity's window, and gives null when no view carries the tag,
        // which makes tap throw a NullPointerException.
        return host.top().getWindow().getDecorView().findViewWithTag(tag);
    }

    private String tap(String tag) {
        view(tag).performClick();
        host.settle();
        return host.describe();
    }

    /**
     * The cast fails unless the latest dialog is an AlertDialog, and the positive button is
     * pressed even if that dialog has already closed.
     */
    private String ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        return host.describe();
    }

    @Test
    public void buySingleEditionAndSubscriptionOnGooglePlay() {
        InfinityApplication a = launch(true);
        tap("buyIssueButton_2");
        tap("buyButton");
        // No purchase is registered yet, so both taps leave ed1 locked.
        assertFalse(a.isAccessAllowed("pub1", "ed1"));

        IabHelper.registerPurchase("ed1");
        tap("buyIssueButton_2");
        assertTrue(a.isAccessAllowed("pub1", "ed1"));
        assertFalse(a.isAccessAllowed("pub1", "ed2"));

        // Registering the monthly subscription unlocks ed2, which the single-edition purchase of
        // ed1 did not.
        IabHelper.registerPurchase("sub_monthly");
        tap("buyButton");
        assertTrue(a.isAccessAllowed("pub1", "ed2"));
    }

    @Test
    public void buyAndRestoreThroughAmazonInTheSubscribePopup() {
        InfinityApplication.isGoogle = false;
        InfinityApplication a = launch(true);
        // Not entitled to Issue 2: its download opens the subscribe popup.
        assertTrue(tap("downloadButton_1").contains("Buy a monthly subscription"));
        tap("restoreButton");
        // Restoring with nothing registered adds no sku, so this guards against restore inventing
        // one.
        assertFalse(a.mSubscriptionManager.purchasedSkus.contains("sub_yearly"));
        PurchasingService.registerPurchase("sub_yearly", ProductType.SUBSCRIPTION);
        tap("restoreButton");
        assertTrue(a.mSubscriptionManager.purchasedSkus.contains("sub_yearly"));

        PurchasingService.registerPurchase("sub_monthly", ProductType.SUBSCRIPTION);
        String seen = tap("subscribeButton");
        // "On Purchase Success" closes the popup.
        assertTrue(seen, seen.contains("Screen MainActivity"));
        assertTrue(a.isAccessAllowed("pub1", "ed2"));

        // Cancelled in the store: Restore purchases in the subscribe popup takes the access back.
        PurchasingService.cancelPurchase("sub_monthly");
        // The subscribe popup was closed by the purchase, so it is reopened directly through the
        // template fragment's dispatcher, using the first of the app's popups, the one holding
        // restoreButton.
        TemplateFragment f = (TemplateFragment) ((MainActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.layout_fragmentContainer);
        f.viewMaker.eventMinion.mDispatcher.mHandlerReader.openPopupView(a.getPopups().get(0));
        host.settle();
        tap("restoreButton");
        assertFalse(a.mSubscriptionManager.purchasedSkus.contains("sub_monthly"));
        assertFalse(a.isAccessAllowed("pub1", "ed2"));
    }

    @Test
    public void templateLoginFormMppLogoutAndOpenSubscriptions() {
        InfinityApplication a = launch(true);
        // Logged in at the gate: "Log in" opens the logout dialog.
        assertTrue(tap("loginButton").contains("You are logged in as sam."));
        // Cancelling the logout dialog keeps the session, so the gate login still holds for what
        // follows.
        ShadowDialog.getLatestDialog().findViewById(R.id.logout_cancel).performClick();
        host.settle();

        // This purchase lives on the server for sam, not in a store, so access to ed2 only comes
        // once the form login succeeds.
        Backend.registerPurchase("sam", "ed2");
        tap("downloadButton_1");
        ((EditText) view("username")).setText("sam");
        ((EditText) view("password")).setText("wrong");
        String seen = tap("loginButton");
        assertTrue(seen, seen.contains("Login failed"));
        assertFalse(a.isAccessAllowed("pub1", "ed2"));

        ((EditText) view("password")).setText("gas123");
        seen = tap("loginButton");
        assertTrue(seen, seen.contains("Screen MainActivity"));
        assertTrue(a.isAccessAllowed("pub1", "ed2"));

        a.isMppEnabled = true;   // as with an app config that has "mppEnabled": the server session ends first
        seen = tap("logoutButton");
        assertTrue(seen, seen.contains("You are logged out"));
        // The mpp logout is checked through the query string recorded by the Backend for the
        // purchases call.
        assertTrue(Backend.hits("/API/purchases.aspx").toString().contains("&logout=mpp-sam"));
        assertFalse(a.isAccessAllowed("pub1", "ed2"));
        assertFalse(a.isLoggedIn());
        // After okButton, loginButton shows the login form, not the logout dialog, which shows
        // that the logout ended the session.
        tap("okButton");
        assertTrue(tap("loginButton").contains("Subscriber log in"));
    }

    @Test
    public void oauthLoginThroughTheProvidersRedirect() throws Exception {
        launch(true);
        tap("downloadButton_1");
        tap("oauthButton");
        assertTrue(host.top() instanceof FragmentHolderActivity);
        WebView web = (WebView) ((ViewGroup) host.top().findViewById(R.id.fragmentHolder_container)).getChildAt(0);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.startsWith("http://localhost:8089/oauth/authorize?client_id=infinity-2832"));

        // The person signs in on the provider's page; the WebView hands the provider's redirect to its client.
        HttpURLConnection c = (HttpURLConnection) new URL(page + "&user=sam&pass=gas123").openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String redirect = c.getHeaderField("Location");
        // true means the WebView's client handled the redirect itself rather than letting the page
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        host.settle();

        assertTrue(host.describe().contains("Log in with OAuth"));
        assertTrue(OAuth.isLoggedIn(app));
        // Exactly one userinfo call shows that the token was used once after the redirect.
        assertEquals(1, Backend.hits("/oauth/userinfo").size());
    }

    @Test
    public void accountsPermissionIsAskedBeforeBuyingThenTheAccountIdIsTheGoogleAccount() {
        // The Google account exists before launch, but launch(false) withholds GET_ACCOUNTS, so
        // the account id cannot be that account yet.
        shadowOf(AccountManager.get(app)).addAccount(new Account("sam@gmail.com", "com.google"));
        InfinityApplication a = launch(false);
        assertFalse(a.getAccountId().equals("sam@gmail.com"));
        String seen = tap("buyButton");
        assertTrue(seen, seen.contains("The accounts permission"));

        // OK -> the system asks (request 102), the person allows, the app offers to restart.
        seen = ok();
        assertTrue(seen, seen.contains("The app will now restart"));
        Activity first = host.top();
        ok();
        // A different MainActivity instance on a stack of size one means the restart finished the
        // old activity and Host.step removed it.
        assertTrue(host.top() instanceof MainActivity && host.top() != first);
        assertEquals(1, host.stack.size());
        assertTrue(a.hasGrantedAccountsPermission);
        assertEquals("sam@gmail.com", a.getAccountId());
        assertFalse(tap("buyButton").contains("The accounts permission"));
    }
}
