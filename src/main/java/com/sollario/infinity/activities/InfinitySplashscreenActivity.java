/*
 * Shows a splash screen with a remote image and closes itself once two separate signals have
 * arrived, using canDismiss as a two-step gate: the first signal only sets the flag and the second
 * calls finish. Signals come from the delayed closeMeRunnable, which the application schedules
 * through updateSplashListener, and, when a default publication is set, from the edition download
 * and the application's realSplashListener. For one configured app id, the timed close first runs
 * a subscription login check and finishes only after the login succeeds. finish clears both
 * application callbacks and the pending timer. When enabled, a page-view tracking event is also
 * sent on creation.
 */
package com.sollario.infinity.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.downloads.customrequest.CustomImageRequest;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class InfinitySplashscreenActivity extends TransparentInfinityActivity{

    /**
     * Two-step gate shared by every close signal. It is false until the first signal arrives, and
     * the next signal after that finishes the activity. updateDismissFlag sets it without
     * finishing.
     */
    protected boolean canDismiss = false;
    protected ImageView splashImage;

    /**
     * Runs closeMeRunnable on the main thread. updateInterval re-posts the runnable and finish
     * removes it.
     */
    protected Handler handler;
    protected Runnable closeMeRunnable;

    /**
     * Built in downloadQuicksplash from the urls_fakeSplashScreen template by filling in its
     * placeholders.
     */
    protected String splashUrl;

    protected Listeners.UpdateSplashListener updateSplashListener;

    @Override
    protected int getLayout() {
        return R.layout.activity_fakesplashscreen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try {
            super.onCreate(savedInstanceState);

            // Runs after super.onCreate so the layout's image view can be found. handler is
            // assigned only after this call, so the interval listener registered here relies on
            // handler existing by the time the application invokes it.
            downloadQuicksplash();
            handler = new Handler();
            closeMeRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The timer counts as one close signal. If another signal already arrived,
                        // it closes the activity or runs the login check; otherwise it only arms
                        // the flag. canDismiss is set true afterwards either way, so the next
                        // signal will finish.
                        if (canDismiss) {
                            // Only for this one configured app id does closing go through the
                            // subscription login; every other app finishes directly.
                            if (getString(R.string.config_appId).equals("2832")) {
                                // With no session, it shows a non-cancelable login dialog. The
                                // activity stays open until success calls finish, while a failure
                                // only shows the message and leaves the dialog up.
                                if (!application.isLoggedIn()) {
                                    final GasEngineerLoginDialog dialog = new GasEngineerLoginDialog();
                                    dialog.setCancelable(false);
                                    dialog.setLoginListener(new PS_LoginManager.LoginListener() {
                                        @Override
                                        public void success() {
                                            finish();
                                        }

                                        @Override
                                        public void failure(String message) {
                                            Toast.makeText(InfinitySplashscreenActivity.this, message, Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                    // Tablets show it as a floating dialog. Phones add it
                                    // full-screen over the content view and push it onto the back
                                    // stack, so Back removes it.
                                    if (application.isTablet()) {
                                        dialog.show(getSupportFragmentManager(), "login");
                                    } else {
                                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                        transaction.add(android.R.id.content, dialog).addToBackStack(null).commit();
                                    }
                                } else {
                                    // Already logged in: the subscription is re-verified using the
                                    // username and password saved in login_prefs_file. Missing
                                    // values default to empty strings.
                                    SharedPreferences sharedPreferences = getSharedPreferences("login_prefs_file", MODE_PRIVATE);
                                    final String userName = sharedPreferences.getString("loginUsername", "");
                                    final String passWord = sharedPreferences.getString("loginPassword", "");
                                    ProgressDialog progressDialog = new ProgressDialog(InfinitySplashscreenActivity.this);
                                    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                                    GasEngineerLoginDialog.login(InfinitySplashscreenActivity.this, userName, passWord, progressDialog, "Verifying subsciption", new PS_LoginManager.LoginListener() {
                                        @Override
                                        public void success() {
                                            finish();
                                        }

                                        @Override
                                        public void failure(String message) {
                                            // On a failed re-check, the user is told access has
                                            // expired and a fresh login dialog opens. On success
                                            // that dialog is removed explicitly before finishing;
                                            // its own failures are ignored.
                                            Toast.makeText(InfinitySplashscreenActivity.this, "Your access has expired. Please renew your registration and log in again to download editions.", Toast.LENGTH_SHORT).show();
                                            final GasEngineerLoginDialog dialog = new GasEngineerLoginDialog();
                                            dialog.setLoginListener(new PS_LoginManager.LoginListener() {
                                                @Override
                                                public void success() {
                                                    if (application.isTablet()) {
                                                        dialog.dismiss();
                                                    } else {
                                                        getSupportFragmentManager().beginTransaction().remove(dialog).commit();
                                                    }
                                                    finish();
                                                }

                                                @Override
                                                public void failure(String message) {

                                                }
                                            });
                                            if (application.isTablet()) {
                                                dialog.show(getSupportFragmentManager(), "login");
                                            } else {
                                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                                transaction.add(android.R.id.content, dialog).addToBackStack(null).commit();
                                            }
                                        }
                                    });
                                }
                            } else {
                                finish();
                            }
                        }
                        canDismiss = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };


            // With a default publication, two more signals feed the gate: the application's
            // realSplashListener and the edition download. Both download success and failure
            // count, so a failed download does not hold the splash open.
            if(StaticUtils.isNotEmptyOrNull(application.defaultPublication))
            {
                application.realSplashListener = new Listeners.SplashListener() {
                    @Override
                    public void dismiss() {
                        try {
                            if(canDismiss) {
                                finish();
                            }
                            canDismiss = true;
                        }catch (Exception ex){ex.printStackTrace();}
                    }
                };

                application.downloadEditions(new Listeners.EditionsListener() {
                    @Override
                    public void complete(ArrayList<PS_Edition> editions) {
                        try {
                            if(canDismiss) {
                                finish();
                            }
                            canDismiss = true;
                        }catch (Exception ex){ex.printStackTrace();}
                    }

                    @Override
                    public void failed() {
                        try {
                            if(canDismiss) {
                                finish();
                            }
                            canDismiss = true;
                        }catch (Exception ex){ex.printStackTrace();}
                    }
                }, application.defaultPublication);
            } else {
                // With no editions to wait for, the gate starts armed and the first signal closes
                // the activity.
                canDismiss = true;
            }

            // Tracking only runs when it is enabled and the handler and its config both exist.
            if(application.enableOmnitureTracking && application.mOmnitureHandler != null && application.mOmnitureHandler.mOmnitureConfig != null)
            {
                HashMap<String, Object> params = new HashMap<>();

                Object pageName = null;

                if (application.mOmnitureHandler.mOmnitureConfig.mCustomTypes != null && application.mOmnitureHandler.mOmnitureConfig.mCustomTypes.size() > 0) {
                    HashMap<String, String> customTypes = application.mOmnitureHandler.mOmnitureConfig.mCustomTypes;
                    Object type = customTypes.get("infinityPageType");
                    if (type instanceof String) params.put("pageContentType", type);
                    // A configured page name may contain %pagename%, e.g. "App-%pagename%" becomes
                    // "App-Splashscreen". A missing or non-String value falls back to the
                    // application name plus "-Splashscreen".
                    pageName = customTypes.get("infinityPageName");
                }

                if(pageName instanceof String)
                {
                    omniture_pageName = ((String) pageName).replace("%pagename%", "Splashscreen");
                }
                else
                {
                    omniture_pageName = application.getName() + "-Splashscreen";
                }

                params.put("pageName", omniture_pageName);
                application.mOmnitureHandler.triggerEvent(application, "pageView", params);
            }
        } catch (Exception ex) {
            // Exceptions and Errors are printed and swallowed, so a failure here leaves the
            // activity open instead of crashing.
            ex.printStackTrace();
        } catch (Error error){
            error.printStackTrace();
        }
    }

    /**
     * Registers the application-facing update listener and starts an asynchronous load of the
     * splash image into the layout's image view.
     */
    protected void downloadQuicksplash() {
        try {

            updateSplashListener = new Listeners.UpdateSplashListener() {
                @Override
                public void updateInterval(int interval) {
                    try {
                        // Dropping the pending run first means repeated updates restart the
                        // countdown instead of stacking closes. The interval is in seconds, so 3
                        // posts the runnable after 3000 ms.
                        handler.removeCallbacks(closeMeRunnable);
                        handler.postDelayed(closeMeRunnable, interval * 1000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Error error) {
                        error.printStackTrace();
                    }
                }

                @Override
                public void updateDismissFlag(boolean isDismissed) {
                    // Arms the gate without finishing. The parameter is not read, so passing false
                    // also arms it.
                    canDismiss = true;
                }

                @Override
                public void updateSplashUrl(String url) {
                    try {
                        if (!TextUtils.isEmpty(url)) {
                            // The URL serves as the view id and as the key into the application's
                            // template cache. The template only reloads when the fragment exists
                            // and the cache is non-empty.
                            existingViewId = url;
                            if (templateFragment != null && application != null && application.cachedTemplates != null && application.cachedTemplates.size() > 0) {
                                templateFragment.activeTemplate = application.cachedTemplates.get(existingViewId);
                                templateFragment.viewId = existingViewId;
                                templateFragment.loadTemplate();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Error error) {
                        error.printStackTrace();
                    }
                }
            };
            application.updateSplashListener = updateSplashListener;

            splashImage = (ImageView) findViewById(R.id.imageView);
            // Fills the URL template: the branch is always live, followed by the app id, platform
            // and orientation.
            splashUrl = getString(R.string.urls_fakeSplashScreen).replace("{BRANCH}", "live");

            splashUrl = splashUrl.replace("{APPID}", getString(R.string.config_appId));
            splashUrl = splashUrl.replace("{PLATFORMID}", application.getApplicationPlatform());


            int orientation = getResources().getConfiguration().orientation;
            // Any orientation other than portrait, including undefined, requests the landscape
            // image.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                splashUrl = splashUrl.replace("{ORIENTATION}", "portrait");
            } else {
                splashUrl = splashUrl.replace("{ORIENTATION}", "landscape");
            }

            CustomImageRequest imageRequest = new CustomImageRequest(splashUrl,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            if (splashImage != null) {
                                splashImage.setImageBitmap(response);
                            }
                        }
                    }, 0, 0, null, new Response.ErrorListener() {
                // Load errors are ignored, leaving whatever the layout shows in the image view.
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

            // Stores the response in the shared request queue's cache under the URL the request
            // reports, so later requests for it can be answered from cache.
            imageRequest.cacheListener = new Listeners.CacheListener() {
                @Override
                public void cacheEntry(Cache.Entry cacheEntry, String associateURL) {
                    RequestQueueSingleton.getInstance().getRequestQueue().getCache().put(associateURL, cacheEntry);
                }
            };

            imageRequest.setShouldCache(true);
            RequestQueueSingleton.getInstance().addToRequestQueue(imageRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }

    /**
     * Takes the template URL from the viewIdDownload intent extra. jsonUrl keeps its previous
     * value when there are no extras.
     */
    @Override
    protected void updateJSONUrl() {
        try {
            Bundle extras = this.getIntent().getExtras();
            if (extras != null) {
                jsonUrl = extras.getString("viewIdDownload");
            }

            // Only a plain http URL naming get_sub_project.aspx replaces the fragment's template
            // URL. Any other value stays in jsonUrl but is not applied.
            if (jsonUrl != null && jsonUrl.startsWith("http://") && jsonUrl.contains("get_sub_project.aspx")) {
                templateFragment.templateUrl = jsonUrl;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }

    @Override
    protected void viewLoaded(View view) {
        try {
            rootView.setVisibility(View.VISIBLE);
            // Fades the splash image out over 250 ms, then sets it to GONE so the now-visible
            // content gets its space and touches.
            splashImage.animate().alpha(0.0f).setDuration(250).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        splashImage.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Error error) {
                        error.printStackTrace();
                    }
                }
            });
            super.viewLoaded(view);
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }

    /**
     * Every close path ends here, including the login callbacks and the back press.
     */
    @Override
    public void finish() {
        try{
            // Clears the callbacks and the pending close so neither the application nor the
            // handler can act on an activity that has already finished.
            application.realSplashListener = null;
            application.updateSplashListener = null;
            super.finish();
            handler.removeCallbacks(closeMeRunnable);
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error error){
            error.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
            // Sets a fixed result code before closing, so the caller can tell a back press from a
            // normal close.
            setResult(775);
            finish();
    }
}
