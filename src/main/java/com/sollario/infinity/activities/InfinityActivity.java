/*
 * Hosts one TemplateFragment that draws a downloaded or cached template. onCreate builds two
 * listeners, reads the size and view extras, then runs setup. setup converts the screen size to
 * density-independent units for portrait and landscape and creates the fragment with those sizes.
 * It then either takes a template from the application cache by view id or points the fragment at
 * a download URL and starts the download. Fragment events come back through viewChangeListener to
 * the overridable viewEmpty, viewChanged and viewLoaded hooks. Permission results are routed by
 * request code to account setup or to empty hooks that subclasses fill in.
 */
package com.sollario.infinity.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.viewmaker.minions.TrackingMinion;
import com.sollario.infinity.fragments.TemplateFragment;
import com.sollario.infinity.utils.StaticUtils;

public class InfinityActivity extends BasicActivity
{
    /**
     * Taken from the "templateName" intent extra in onCreate.
     */
    protected String parentTemplateName;
    protected View rootView;

    /**
     * Portrait width and height in density-independent units, kept as decimal strings and parsed
     * with Integer.parseInt when handed to the fragment. A null or non-numeric value makes that
     * parse throw, and the surrounding catch swallows it.
     */
    protected String screenWidth;
    protected String screenHeight;

    /**
     * Landscape size in the same units, filled only by setup, never from intent extras.
     */
    protected String landscapeWidth;
    protected String landscapeHeight;

    /**
     * From the "viewId" extra; when non-null, setup looks the template up in
     * application.cachedTemplates instead of downloading it.
     */
    protected String existingViewId;

    protected String jsonUrl;

    /**
     * accountIdFound relaunches straight away only while this is false and the activity is a
     * MainActivity; in every other case it first shows a dialog.
     */
    protected boolean setupStarted = false;

    protected TemplateFragment templateFragment;

    protected Template currentTemplate;

    protected TextView loadingText;

    /**
     * Set in onCreate after setup. When onPostResume sees it false, it runs setup; when true, it
     * treats the resume as a possible reload.
     */
    protected boolean isSetup;

    protected boolean mHasBasicPermissions = false;

    protected Listeners.AccountListener mAccountListener;

    protected Listeners.ViewChangeListener viewChangeListener;

    /**
     * When true at resume, the template is reloaded; it is reset to false after every resume post,
     * whether or not a reload ran.
     */
    public boolean updateRequired = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Registers this activity on the application stack; onDestroy removes it again.
            application.mActivities.push(this);

            // rootView must be set before any resume, because onPostResume posts its runnables to
            // it.
            rootView = (ViewGroup) findViewById(R.id.relativeLayout);
            loadingText = (TextView) findViewById(R.id.layout_loadingText);

            // Both listeners are built before setup runs, because createTemplate copies
            // viewChangeListener into the fragment.
            viewChangeListener = new Listeners.ViewChangeListener() {
                @Override
                public void viewIsEmpty() {
                    viewEmpty();
                }

                @Override
                public void onViewChanged() {
                    viewChanged();
                }

                @Override
                public void onViewLoaded(View rootView) {
                    try {
                        // The loading text is hidden on the first loaded view; the visibility
                        // check skips repeat calls.
                        if (loadingText != null && loadingText.getVisibility() != View.GONE) {
                            loadingText.setVisibility(View.GONE);
                        }
                        viewLoaded(rootView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            mAccountListener = new Listeners.AccountListener() {
                @Override
                public void accountIdFound() {
                    try {
                        // A MainActivity that has not started setup relaunches at once; any other
                        // activity asks the user to confirm the restart first.
                        if (setupStarted == false && InfinityActivity.this instanceof MainActivity) {
                            startSetup();
                        }
                        else {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(InfinityActivity.this);
                            dialog.setTitle(getString(R.string.permissions_granted));
                            dialog.setMessage(R.string.permissions_reasons_granted_restart);
                            dialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startSetup();
                                }
                            });
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                screenWidth = bundle.getString("width");
                screenHeight = bundle.getString("height");

                existingViewId = bundle.getString("viewId");
                parentTemplateName = bundle.getString("templateName");
            }

            // Uses the width and height just read from extras, though setup recomputes them from
            // the screen.
            setup();

            isSetup = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens MainActivity with NEW_TASK and CLEAR_TOP and closes this activity, so setup runs again
     * from a fresh MainActivity.
     */
    protected void startSetup() {
        Intent newIntent = new Intent(this, MainActivity.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(newIntent);
        finish();
    }

    @Override
    protected void onPostResume()
    {
        try {
            TrackingMinion.setScreenName("App Session");

            super.onPostResume();
            // Covers the case where onCreate failed before marking setup. Setup then runs 200 ms
            // later on rootView's queue, and the flag is set first so a second resume does not
            // schedule it twice.
            if (isSetup == false) {
                isSetup = true;
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setup();
                    }
                }, 200);
            }
            else if (templateFragment != null && templateFragment.viewMaker != null && templateFragment.activeTemplate != null) {
                // Runs only once the fragment has a view maker and an active template. isReady is
                // cleared before loadTemplate so the maker starts the load from an unready state.
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (updateRequired) {
                                templateFragment.viewMaker.isReady = false;
                                templateFragment.viewMaker.loadTemplate(false);
                            }
                            updateRequired = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Error e) {
            e.printStackTrace();
        }
    }

    protected void setup()
    {
        try {
            // Pixel sizes are divided by the density scale below to get density-independent
            // values. The status bar height is 0 when the system dimension is not found, and both
            // nav bar offsets stay 0 when there is no nav bar.
            int[] size = StaticUtils.getScreenSize(this);
            double screenScale = StaticUtils.getScreenDensityScale(this);

            int orientation = getResources().getConfiguration().orientation;

            int statusHeight = 0;
            int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");

            if (resourceId > 0) {
                statusHeight = getResources().getDimensionPixelSize(resourceId);
            }

            int hardwareOffset = 0;
            int hardwareOffsetLandscape = 0;

            if (StaticUtils.hasNavBar(getResources())) {
                hardwareOffset = StaticUtils.getNavigationBarHeight(getResources(), false);
                hardwareOffsetLandscape = StaticUtils.getNavigationBarHeight(getResources(), true);
            }

            int _screenWidth = size[0];
            int _screenHeight = size[1];

            // Example in portrait on a phone: 1080x1920 px, scale 3.0, status 72, nav 144 gives
            // screenHeight (1920-72-144)/3 = 568, screenWidth 360, landscapeHeight (1080-72)/3 =
            // 336, landscapeWidth (1920-144)/3 = 592.
            if (orientation == Configuration.ORIENTATION_PORTRAIT)// Activity started in portrait so need to determine width based on orientation
            {
                // Amazon devices and phones take the nav bar off the landscape width. Tablets take
                // the landscape nav bar height off the landscape height instead.
                if (Build.MANUFACTURER.equalsIgnoreCase("amazon") || !application.isTablet()){
                    screenHeight = Integer.toString((int)((_screenHeight - statusHeight - hardwareOffset) / screenScale));
                    screenWidth = Integer.toString((int)(_screenWidth / screenScale));

                    landscapeHeight = Integer.toString((int)((_screenWidth - (statusHeight)) / screenScale));
                    landscapeWidth = Integer.toString((int)((_screenHeight - hardwareOffset) / screenScale));
                }
                else {
                    screenHeight = Integer.toString((int)((_screenHeight - statusHeight - hardwareOffset) / screenScale));
                    screenWidth = Integer.toString((int)(_screenWidth / screenScale));

                    landscapeHeight = Integer.toString((int)((_screenWidth - (statusHeight + hardwareOffsetLandscape)) / screenScale));
                    landscapeWidth = Integer.toString((int)(_screenHeight / screenScale));
                }
            }
            else
            {
                // Started in landscape, size[0] is used as the long side, so
                // screenWidth/screenHeight still end up holding portrait values and the landscape
                // pair is built from the other axis.
                if (Build.MANUFACTURER.equalsIgnoreCase("amazon") || !application.isTablet()){
                    screenHeight = Integer.toString((int) ((_screenWidth - (statusHeight + hardwareOffset)) / screenScale));
                    screenWidth = Integer.toString((int) (_screenHeight / screenScale));

                    landscapeHeight = Integer.toString((int) ((_screenHeight - (statusHeight)) / screenScale));
                    landscapeWidth = Integer.toString((int) ((_screenWidth - (hardwareOffset)) / screenScale));
                }
                else {
                    screenHeight = Integer.toString((int) ((_screenWidth - (statusHeight + hardwareOffset)) / screenScale));
                    screenWidth = Integer.toString((int) (_screenHeight / screenScale));

                    landscapeHeight = Integer.toString((int) ((_screenHeight - (statusHeight + hardwareOffset)) / screenScale));
                    landscapeWidth = Integer.toString((int) (_screenWidth / screenScale));
                }
            }

            // The fragment must exist before the cache lookup or URL update, because both write to
            // templateFragment.
            createTemplate();

            if (existingViewId != null) {
                // An empty or null cache leaves the fragment without an active template or view
                // id.
                if (templateFragment != null && application.cachedTemplates != null && application.cachedTemplates.size() > 0) {
                    templateFragment.activeTemplate = application.cachedTemplates.get(existingViewId);
                    templateFragment.viewId = existingViewId;
                }
            }
            else {
                // The URL is set before downloadTemplate so the download uses the "viewIdDownload"
                // extra when one is present.
                updateJSONUrl();
                downloadTemplate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * When the "viewIdDownload" extra is missing, jsonUrl stays as it was and the fragment's
     * templateUrl is left unchanged. This throws, and the error is caught, if no fragment exists.
     */
    protected void updateJSONUrl() {

        try {

            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                jsonUrl = bundle.getString("viewIdDownload");
            }

            if (jsonUrl != null) {
                templateFragment.templateUrl = jsonUrl;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        catch (Error e) {
            e.printStackTrace();
        }
    }

    public void createTemplate()
    {
        try {
            // Creates the fragment only once per activity and not while finishing; later calls do
            // nothing.
            if (templateFragment == null && ! isFinishing()) {
                Bundle bundle = new Bundle();

                // The fragment gets a copy of all intent extras as its arguments.
                if (getIntent().getExtras() != null) {
                    bundle.putAll(getIntent().getExtras());
                }

                templateFragment = TemplateFragment.newInstance(bundle);

                templateFragment.viewChangeListener = viewChangeListener;

                // Sizes are handed over only when both values of a pair are present, so the
                // fragment keeps its own values for a missing pair.
                if (screenWidth != null && screenHeight != null) {
                    templateFragment.screenWidth = Integer.parseInt(screenWidth);
                    templateFragment.screenHeight = Integer.parseInt(screenHeight);
                }

                if (landscapeWidth != null && landscapeHeight != null) {
                    templateFragment.landscapeWidth = Integer.parseInt(landscapeWidth);
                    templateFragment.landscapeHeight = Integer.parseInt(landscapeHeight);
                }

                FragmentManager manager = getSupportFragmentManager();

                // commitAllowingStateLoss lets setup run from a delayed post in onPostResume after
                // state has been saved, without throwing. replace drops a template fragment that was
                // restored from saved state, so only this one shows.
                manager.beginTransaction().replace(R.id.layout_fragmentContainer, templateFragment).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        catch (Error e) {
            e.printStackTrace();
        }
    }

    protected void downloadTemplate()
    {
        try {
            // Does nothing when no fragment was created, for example when the activity was already
            // finishing.
            if (templateFragment != null) {
                templateFragment.downloadTemplateJson();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        catch (Error e) {
            e.printStackTrace();
        }
    }

    protected void viewChanged()
    {

    }

    /**
     * Closes the activity when the fragment reports an empty view.
     */
    protected void viewEmpty()
    {
        finish();
    }

    /**
     * Later resume posts go to the loaded view instead of the layout root.
     */
    protected void viewLoaded(View rootView)
    {
        this.rootView = rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        try {
            // Recycler views are hidden before the base class handles the change.
            if (templateFragment != null && templateFragment.viewMaker != null) {
                templateFragment.viewMaker.concealRecyclerViews();
            }

            super.onConfigurationChanged(newConfig);

            if (templateFragment != null) {
                // Landscape sends the portrait pair swapped, so 360x568 becomes width 568 and
                // height 360. Portrait sends it back unswapped. The landscapeWidth and
                // landscapeHeight fields are not used here.
                if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
                {
                    //From Portrait to Landscape
                    templateFragment.screenWidth = Integer.parseInt(screenHeight);
                    templateFragment.screenHeight = Integer.parseInt(screenWidth);
                }
                else
                {
                    //Landscape to Portrait
                    templateFragment.screenWidth = Integer.parseInt(screenWidth);
                    templateFragment.screenHeight = Integer.parseInt(screenHeight);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        catch (Error e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            // Always returns true so the inflated menu is shown, even if inflation threw.
            getMenuInflater().inflate(R.menu.main, menu);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try {
            // Up/home closes the activity and the item is still passed to the base class.
            if (item.getItemId() == android.R.id.home) {
                finish();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e) {
            e.printStackTrace();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayout()
    {
        return R.layout.activity_infinity;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try {
            // The purchase helper sees every result first. The base class gets the result only
            // when the helper returns false or any link in the billing chain is null.
            if (application != null && application.mSubscriptionManager != null && application.mSubscriptionManager.getBillingManager() != null)
            {
                if(application.mSubscriptionManager.getBillingManager().getGooglePurchaseHelper() != null)
                {
                    if(! application.mSubscriptionManager.getBillingManager().getGooglePurchaseHelper().handleActivityResult(requestCode, resultCode, data))
                        super.onActivityResult(requestCode, resultCode, data);
                }
                else{
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
            else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (Error e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed()
    {
        try {
            // Back reaches the base class only when the fragment allows it. Otherwise, or when the
            // fragment is null and the call throws, the press is swallowed.
            boolean canGoBack = this.templateFragment.canGoBack();

            if (canGoBack) {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        catch (Error e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {

        // Unregisters before the base class tears down.
        application.mActivities.remove(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        try {
            // Codes: 102 accounts, 100 phone state, 101 location, 104 a batch. Codes 100, 101 and
            // 104 go to hooks that are empty here.
            switch (requestCode) {
                case 102: {
                    // An empty result array counts as denied.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        application.hasGrantedAccountsPermission = true;
                    } else {
                        application.hasGrantedAccountsPermission = false;
                    }

                    // With the contacts build flag on, account setup is reached through the
                    // phone-state request, which calls setupAccountId once that permission is
                    // held. With the flag off, setup runs here only when the accounts permission
                    // was granted.
                    if(getResources().getBoolean(R.bool.buildFlag_allow_readContacts)) {
                        requestBasicPermissions();
                    }
                    else {
                        if (application.hasGrantedAccountsPermission) {
                            application.setupAccountId(this, mAccountListener);
                        }
                    }
                    break;
                }

                case 100: {
                    handleBasicPermissionResults(requestCode, grantResults);
                    break;
                }

                case 101: {
                    handleLocationPermissionResult(grantResults);
                    break;
                }
                case 104: {
                    handleMultiplePermissionResults(permissions, grantResults);
                    break;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        catch (Error e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty here; subclasses override it to act on code 101.
     */
    protected void handleLocationPermissionResult(int[] grantResults) {

    }

    /**
     * Empty here; subclasses receive the request code 104 permissions and results.
     */
    protected void handleMultiplePermissionResults(String[] permissions, int[] grantResults) {

    }

    /**
     * Empty here; subclasses handle the phone-state (code 100) result.
     */
    protected void handleBasicPermissionResults(int requestCode, int[] grantResults) {

    }

    protected void requestBasicPermissions() {
        try {
            boolean hasPhonePermission = true;

            // Below Android M, or without Google payments, the phone permission counts as held and
            // nothing is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && application.useGooglePayments) {
                hasPhonePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

                if (hasPhonePermission == false) {

                    // When a rationale is due, the application's own prompt is used with the same
                    // code 100. Either way, the answer arrives through onRequestPermissionsResult.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_PHONE_STATE)) {
                        application.askForPermission(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 100, R.string.permissions_reasons_basics);

                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                100);

                    }
                }
            }

            // Account setup starts here only when the permission is already held; otherwise it
            // waits for the code 100 result.
            if (hasPhonePermission) {
                mHasBasicPermissions = true;
                application.setupAccountId(this, mAccountListener);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Error e) {
            e.printStackTrace();
        }
    }
}
