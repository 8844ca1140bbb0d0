/*
 * Dialog fragment that logs a user or a gas engineer in. One form switches between the two modes,
 * and a view switcher flips between the login page and an FAQ page. The links in both HTML texts
 * are restyled without underline, and one special link opens this app's settings page. The static
 * login builds the credentials URL and runs a PS_HttpRetrieverV2 task while a progress dialog is
 * shown. On success it stores the credentials and calls the LoginListener. The listener must be
 * supplied through setLoginListener before the login button is pressed.
 */
package com.sollario.infinity.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.R;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

import org.json.JSONObject;

public class GasEngineerLoginDialog extends DialogFragment implements View.OnClickListener {

    private TextView mBlurb;
    private EditText mUserName;
    private EditText mPassWord;
    private TextView mTitle;
    private ViewSwitcher mViewSwitcher;
    private ProgressDialog mProgressDialog;
    private PS_LoginManager.LoginListener mLoginListener;

    /**
     * Built once per fragment instance. toggleTexts reuses it to restore the user blurb with its
     * links.
     */
    private Spannable mUserBlurbSpan;


    public GasEngineerLoginDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_custom_gasengineer_login, container, false);
    }
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Removes the title bar and leaves the keyboard state as it was.
		Dialog d =  super.onCreateDialog(savedInstanceState);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		return d;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View v = getView();

        if (v != null) {
            mViewSwitcher = (ViewSwitcher) v.findViewById(R.id.viewSwitcher);
            mUserName = (EditText) v.findViewById(R.id.username);
            mPassWord = (EditText) v.findViewById(R.id.password);
            mTitle = (TextView) v.findViewById(R.id.title);
            mBlurb = (TextView) v.findViewById(R.id.blurb);
            // The user blurb is parsed and restyled only the first time; later calls keep the
            // cached span.
            if (mUserBlurbSpan == null) {
                mBlurb.setText(Html.fromHtml(getString(R.string.ge_dialog_user_blurb)));
                mUserBlurbSpan = new SpannableString(mBlurb.getText());
                URLSpan[] spans = mUserBlurbSpan.getSpans(0, mUserBlurbSpan.length(), URLSpan.class);

                // Each URLSpan is replaced over the same start and end, so the link still works
                // but is drawn by URLSpanNoUnderline.
                for (URLSpan span : spans) {
                    int start = mUserBlurbSpan.getSpanStart(span);
                    int end = mUserBlurbSpan.getSpanEnd(span);
                    mUserBlurbSpan.removeSpan(span);
                    span = new URLSpanNoUnderline(span.getURL());
                    mUserBlurbSpan.setSpan(span, start, end, 0);
                }
                mBlurb.setText(mUserBlurbSpan);
                mBlurb.setMovementMethod(LinkMovementMethod.getInstance());
            }

            TextView apps_data = (TextView) v.findViewById(R.id.textview_appdata);
            // The FAQ answer text is rebuilt on every call. It gets the same link replacement as
            // the blurb.
            apps_data.setText(Html.fromHtml(getString(R.string.ge_dialog_faq_how_much_data_A)));
            Spannable spanData = new SpannableString(apps_data.getText());
            URLSpan[] spans = spanData.getSpans(0, spanData.length(), URLSpan.class);

            for (URLSpan span : spans) {
                int start = spanData.getSpanStart(span);
                int end = spanData.getSpanEnd(span);
                spanData.removeSpan(span);
                span = new URLSpanNoUnderline(span.getURL());
                spanData.setSpan(span, start, end, 0);
            }
            apps_data.setText(spanData);
            apps_data.setMovementMethod(LinkMovementMethod.getInstance());

            View btn = v.findViewById(R.id.faqsBtn);
            btn.setOnClickListener(this);

            btn = v.findViewById(R.id.closeBtn);
            btn.setOnClickListener(this);

            btn = v.findViewById(R.id.userTypeToggleBtn);
            btn.setOnClickListener(this);

            btn = v.findViewById(R.id.login);
            btn.setOnClickListener(this);

            // A new progress dialog is made with each activity creation and handed to login when
            // the button is pressed.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Child 1 is shown by the FAQ button, and the close button returns to child 0.
        if (v.getId() == R.id.faqsBtn) {
            mViewSwitcher.setDisplayedChild(1);
        } else if (v.getId() == R.id.closeBtn) {
            mViewSwitcher.setDisplayedChild(0);
        } else if (v.getId() == R.id.userTypeToggleBtn) {
            toggleTexts((Button) v);
        } else if (v.getId() == R.id.login) {
            // Both fields are trimmed, so input made only of spaces counts as empty.
            login(v,
				    getActivity(),
                    mUserName.getText().toString().trim(),
                    mPassWord.getText().toString().trim(),
                    mProgressDialog,
                    "Logging in...",
                    mLoginListener);
        }
    }

    private void toggleTexts(Button b) {
        // Both fields are cleared whenever the mode changes.
        mUserName.setText("");
        mPassWord.setText("");
        // The button shows the mode it will switch to. If it reads the users label, the form
        // becomes the user form and the button then reads the engineers label.
        if (b.getText().equals(getString(R.string.ge_dialog_button_users))) {
            b.setText(getString(R.string.ge_dialog_button_engineers));
            mUserName.setHint(getString(R.string.ge_dialog_user_id));
            mPassWord.setHint(getString(R.string.ge_dialog_password));
            mTitle.setText(getString(R.string.ge_dialog_user_log_in));
            mBlurb.setText(mUserBlurbSpan);
        } else {
            b.setText(getString(R.string.ge_dialog_button_users));
            mUserName.setHint(getString(R.string.ge_dialog_engineer_licence_number));
            mPassWord.setHint(getString(R.string.ge_dialog_engineer_registration_number));
            mTitle.setText(getString(R.string.ge_dialog_engineer_log_in));
            // Engineer mode uses a plain string, so its blurb has no links.
            mBlurb.setText(getString(R.string.ge_dialog_engineer_blurb));
        }
    }

    public static void login(final Context context,
                             final String userName,
                             final String passWord,
                             final ProgressDialog progressDialog,
                             String dialogText,
                             final PS_LoginManager.LoginListener listener) {
        // Passing a null view means the keyboard is not hidden after a successful login.
        login(null, context, userName, passWord, progressDialog, dialogText, listener);
    }

    public static void login(final View view,
                             final Context context,
                             final String userName,
                             final String passWord,
                             final ProgressDialog progressDialog,
                             String dialogText,
                             final PS_LoginManager.LoginListener listener) {
        // Empty credentials only show a toast; no request is made.
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(passWord)) {
            // The placeholders are replaced with URI-encoded values. For example, "a b&c" becomes
            // "a%20b%26c".
            String gasEngineerLoginUrl = context.getString(R.string.urls_gas_engineer_api)
                    .replace("{CRED_1}", Uri.encode(userName))
                    .replace("{CRED_2}", Uri.encode(passWord));

            if (PS_HttpUtils.isNetworkAvailable(context)) {

                final PS_HttpRetrieverV2 loginTask = new PS_HttpRetrieverV2(context, gasEngineerLoginUrl, new PS_HttpRetrieverV2.HttpRetrieverListenerV2() {
                    @Override
                    public void finished(String result) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        try {
                            // The response must be JSON whose "access" field is a boolean, and a
                            // missing field counts as false. Non-JSON text throws into the catch,
                            // which shows the unavailable toast and does not call the listener.
                            boolean accessGranted = new JSONObject(result).optBoolean("access", false);

                            if (accessGranted) {
                                Toast.makeText(context, context.getString(R.string.errors_loginSuccessful), Toast.LENGTH_SHORT).show();

                                // Stores the logged-in flag, the user name and the password. apply
                                // writes them in the background.
                                SharedPreferences prefs = context.getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putBoolean("loggedIn", true);
                                edit.putString("loginUsername", userName);
                                edit.putString("loginPassword", passWord);
                                edit.apply();

                                if (view != null) {
                                    final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }

                                listener.success();
                            } else {
                                listener.failure(context.getString(R.string.ge_dialog_login_failed));
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, context.getString(R.string.errors_loginUnavailable), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void cancelled() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(context, context.getString(R.string.ge_dialog_login_failed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void failed(DownloaderException ex) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(context, context.getString(R.string.errors_loginUnavailable), Toast.LENGTH_SHORT).show();
                    }
                });

                // The cancel listener is set before show(), so dismissing the dialog by cancel
                // stops the task. The dialog is shown before execute().
                if (progressDialog != null) {
                    progressDialog.setMessage(dialogText);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            loginTask.cancelDownload();
                        }
                    });
                    progressDialog.show();
                }

                loginTask.execute();
            } else {
                Toast.makeText(context, context.getString(R.string.errors_notAvailableOffline), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, context.getString(R.string.errors_blankUserPass), Toast.LENGTH_SHORT).show();
        }
    }

    public void setLoginListener(PS_LoginManager.LoginListener listener) {
        mLoginListener = listener;
    }

    /**
     * Inner class, so it can use the fragment's getActivity and startActivity. The special link
     * therefore needs the fragment to be attached.
     */
    private class URLSpanNoUnderline extends URLSpan {
        private String url;
        public URLSpanNoUnderline(String url) {
            super(url);
            this.url = url;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Drawn black with no underline, whatever colour the theme gives links.
            ds.setUnderlineText(false);
            ds.setColor(Color.BLACK);
        }

        @Override
        public void onClick(View widget) {
            // This URL opens the system app-details settings for this package. Any other URL uses
            // the default URLSpan click handling.
            if (url.equals("infinity://settings")) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                startActivity(intent);
            } else {
                super.onClick(widget);
            }
        }
    }
}
