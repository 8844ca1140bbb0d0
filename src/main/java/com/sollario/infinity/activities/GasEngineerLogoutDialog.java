/*
 * Shows the saved login name and, on confirm, logs out by wiping login_prefs_file. It then asks
 * open template screens to reload and shows a toast. Both buttons dismiss the dialog.
 */
package com.sollario.infinity.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;

/**
 * App 2832: shows who is logged in and logs out by clearing what GasEngineerLoginDialog stored.
 */
public class GasEngineerLogoutDialog extends DialogFragment implements View.OnClickListener
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.dialog_gasengineer_logout, container, false);
		try
		{
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Returns "" when no username was stored, so the message is still built.
			String user = prefs().getString("loginUsername", "");
			((TextView) v.findViewById(R.id.logout_message)).setText(getString(R.string.ge_logout_message, user));
			v.findViewById(R.id.logout_confirm).setOnClickListener(this);
			v.findViewById(R.id.logout_cancel).setOnClickListener(this);
		}
		catch (Exception e) { e.printStackTrace(); }
		return v;
	}

	protected SharedPreferences prefs()
	{
		return getActivity().getSharedPreferences("login_prefs_file", Context.MODE_PRIVATE);
	}

	@Override
	public void onClick(View v)
	{
		try
		{
			if (v.getId() == R.id.logout_confirm)
			{
				// This removes every key in the file, including the "loggedIn" flag read by
				// InfinityApplication.isLoggedIn.
				prefs().edit().clear().commit();
				// Open template screens rebuild on resume, which lets them pick up the logged-out
				// state.
				InfinityApplication.getInstance().updateLayouts();
				Toast.makeText(getActivity(), R.string.toasts_logoutSuccessful, Toast.LENGTH_SHORT).show();
			}
			// Reached for both buttons; cancel only closes the dialog.
			dismiss();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
}
