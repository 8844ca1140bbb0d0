package com.sollario.subscriptionsdk;

import android.content.Context;
import android.util.Log;

import java.io.FileWriter;
import java.util.Date;

/** Billing transaction log: logcat plus files/TXLog.txt. */
public class TXLogger {

	public static void recordActivity(Context context, String message) {
		Log.i("TXLogger", message);
		try {
			FileWriter w = new FileWriter(context.getFilesDir() + "/TXLog.txt", true);
			w.write(new Date() + " " + message + "\n");
			w.close();
		} catch (Exception e) { e.printStackTrace(); }
	}
}
