/*
 * Wraps android.util.Log so that each call writes only while Config.DEBUG is true; every method
 * but logDebugWithTag logs under the fixed TAG.
 */
package com.zentarel.android.util;

import android.util.Log;

import app.mpayments.android.Config;

/**
 * Log output of the library; silent unless Config.DEBUG is set.
 */
public final class Logger {

	private static final String TAG = "mpayments-android";

	public static void logDebug(String message) {
		logDebugWithTag(message, TAG);
	}

	public static void logDebugWithTag(String message, String tag) {
		if (Config.DEBUG) {
			Log.d(tag, message);
		}
	}

	public static void logVerbose(String message) {
		if (Config.DEBUG) {
			Log.v(TAG, message);
		}
	}

	/**
	 * Logs at error level with the stack trace attached.
	 */
	public static void logException(Exception e) {
		if (Config.DEBUG) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
}
