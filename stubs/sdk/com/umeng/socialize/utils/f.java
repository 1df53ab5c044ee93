/*
 * Stand-in for the umeng share SDK's log helper (com.umeng.socialize.utils.f, method c(tag, msg)):
 * writes a debug line to logcat.
 */
package com.umeng.socialize.utils;

import android.util.Log;

public final class f {
	private f() {
	}

	public static void c(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
