package com.jalrilia.shorttunes;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

/**
 * Small helpers shared by the screens: debug logging, a plain sleep and an OK-only alert.
 */
public class MyUtils {
	private static final String TAG = "ShortTunes";

	public static void log(String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static void alertOK(Context context, String msg) {
		new AlertDialog.Builder(context)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
