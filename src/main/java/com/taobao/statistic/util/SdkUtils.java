/*
 * Returns the API level of the running platform from Build.VERSION.
 */
package com.taobao.statistic.util;

import android.os.Build;

public class SdkUtils {
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}
}
