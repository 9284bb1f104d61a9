/*
 * Sends each trace line to the Android debug log under the given tag.
 */
package com.taobao.statistic;

import android.util.Log;

/**
 * 埋点日志输出
 */
public class TrackLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
