/*
 * Keeps the OAuth session in private prefs "oauth"; a stored token alone counts as logged in, and
 * logout clears the token and user info together.
 */
package com.sollario.thirdparty.oauth;

import android.content.Context;
import android.content.SharedPreferences;

/** The OAuth session: token and user info in prefs "oauth". */
public class OAuth {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("oauth", Context.MODE_PRIVATE);
	}

	public static void login(Context context, String token, String userInfo) {
		// commit writes synchronously, so isLoggedIn sees the new token at once.
		prefs(context).edit().putString("token", token).putString("userInfo", userInfo).commit();
	}

	public static boolean isLoggedIn(Context context) {
		return prefs(context).getString("token", null) != null;
	}

	public static void logout(Context context) {
		prefs(context).edit().clear().commit();
	}
}
