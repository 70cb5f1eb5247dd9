/*
 * Writes info and debug lines to the Android log only when BuildConfig.DEBUG is set; the
 * one-argument i uses the "yoga" tag.
 */
package com.brirenex.yoga.utils;

import android.util.Log;

import com.brirenex.yoga.BuildConfig;

/**
 * Log helper; logs only in debug builds.
 */
public class L {

	private static final String TAG = "yoga";

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}
}
