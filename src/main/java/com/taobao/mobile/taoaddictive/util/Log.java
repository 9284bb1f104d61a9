/*
 * Wraps android.util.Log so that every call does nothing while SHOW_LOG is false.
 */
package com.taobao.mobile.taoaddictive.util;

public class Log {
	/**
	 * This is a compile-time constant, so while it is false the guarded calls below never run.
	 */
	public static final boolean SHOW_LOG = false;

	public static void d(String tag, String string) {
	    if (SHOW_LOG) android.util.Log.d(tag, string);
	}

	public static void e(String tag, String string) {
	    if (SHOW_LOG) android.util.Log.e(tag, string);
	}

	public static void w(String tag, String string) {
	    if (SHOW_LOG) android.util.Log.w(tag, string);
	}

	public static void v(String tag, String string) {
	    if (SHOW_LOG) android.util.Log.v(tag, string);
	}

	public static void i(String tag, String string) {
	    if (SHOW_LOG) android.util.Log.i(tag, string);
	}

}
