package com.sollario.subscriptionsdk.managers.login;

import android.content.Context;
import android.content.SharedPreferences;

/** Base login manager: keeps the signed-in user in prefs "PS_LoginManager"; subclasses talk to the server. */
public class PS_LoginManager {

	protected Context mContext;

	public PS_LoginManager(Context context) {
		// The application context is kept so that no activity outlives its screen through this
		// manager.
		mContext = context.getApplicationContext();
	}

	protected SharedPreferences prefs() {
		return mContext.getSharedPreferences("PS_LoginManager", Context.MODE_PRIVATE);
	}

	/** Records a successful login (token may be null). */
	protected void storeLogin(String user, String token) {
		// A null token removes the stored one. Login state depends on user alone.
		prefs().edit().putString("user", user).putString("token", token).commit();
	}

	public boolean isLoggedIn() {
		return prefs().getString("user", null) != null;
	}

	public void logout() {
		// Clears every key in these prefs, not just user and token.
		prefs().edit().clear().commit();
	}

	public interface LoginListener {
		void success();
		void failure(String errorMessage);
	}
}
