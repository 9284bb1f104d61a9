/*
 * Reads and writes values in the app's private preferences file named by share_preference_key, the
 * same file PreferenceConfigActivity binds to.
 */
package com.taobao.mobile.taoaddictive.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.taobao.mobile.taoaddictive.R;

/**
 * 应用配置的读写, 文件名取自 share_preference_key
 */
public class SharedPreferenceHelper {
	private SharedPreferences sp;

	private SharedPreferenceHelper(Context context) {
		sp = context.getSharedPreferences(context.getString(R.string.share_preference_key),
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns a new wrapper on each call, not a shared instance.
	 */
	public static SharedPreferenceHelper getInstance(Context context) {
		return new SharedPreferenceHelper(context);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return sp.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		// commit writes synchronously; its success result is ignored.
		sp.edit().putBoolean(key, value).commit();
	}

	public String getString(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	public void putString(String key, String value) {
		sp.edit().putString(key, value).commit();
	}
}
