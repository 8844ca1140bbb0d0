/*
 * Writes billing events to logcat at info level under the tag TXLogger.
 */
package com.sollario.subscriptionsdk;

import android.content.Context;
import android.util.Log;

/** Billing transaction log (logcat). */
public class TXLogger {

	public static void recordActivity(Context context, String message) {
		Log.i("TXLogger", message);
	}
}
