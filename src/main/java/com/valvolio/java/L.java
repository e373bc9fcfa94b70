package com.valvolio.java;

import android.util.Log;

/**
 * Debug log helpers. The "Frank" forms log under that fixed tag.
 */
public class L {

	private static final String TAG_FRANK = "Frank";

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void dFrank(String msg) {
		Log.d(TAG_FRANK, String.valueOf(msg));
	}

	/** Logs a caught problem as a warning, with its stack trace. */
	public static void wFrank(Throwable e) {
		Log.w(TAG_FRANK, String.valueOf(e), e);
	}
}
