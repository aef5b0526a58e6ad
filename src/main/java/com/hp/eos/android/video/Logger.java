/*
 * Wraps android.util.Log at the error, warning, info, debug and verbose levels, prefixing each
 * message with the calling thread's numeric id so that output from different threads can be told
 * apart.
 */
package com.hp.eos.android.video;

import android.util.Log;

public class Logger {
	public static void e(final String TAG, final String message) {
		Log.e(TAG, attachThreadId(message));
	}

	public static void e(final String TAG, final String message, Throwable t) {
		Log.e(TAG, attachThreadId(message), t);
	}

	public static void w(final String TAG, final String message) {
		Log.w(TAG, attachThreadId(message));
	}

	public static void i(final String TAG, final String message) {
		Log.i(TAG, attachThreadId(message));
	}

	public static void d(final String TAG, final String message) {
		Log.d(TAG, attachThreadId(message));
	}

	public static void v(final String TAG, final String message) {
		Log.v(TAG, attachThreadId(message));
	}

	private static String attachThreadId(String message) {
		// For example, a call from thread 12 with "ready" logs "12 ready".
		return Thread.currentThread().getId() + " " + message;
	}
}
