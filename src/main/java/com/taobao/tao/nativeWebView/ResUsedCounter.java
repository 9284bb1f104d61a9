/*
 * Keeps a per-URL usage count in a private SharedPreferences file. Unknown URLs read as 0, and
 * each update reads the count, adds one and commits synchronously under this instance's lock.
 */
package com.taobao.tao.nativeWebView;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 每个资源被网页用到的次数
 */
public class ResUsedCounter {
	private final SharedPreferences store;

	public ResUsedCounter(Context context) {
		store = context.getSharedPreferences("res_used_count", Context.MODE_PRIVATE);
	}

	public int readUsedCount(String url) {
		return store.getInt(url, 0);
	}

	public synchronized void updateUsedCount(String url) {
		store.edit().putInt(url, readUsedCount(url) + 1).commit();
	}
}
