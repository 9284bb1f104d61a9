/*
 * Maps local file paths to version strings in a private SharedPreferences file and writes each
 * change with a synchronous commit.
 */
package com.taobao.tao.nativeWebView;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 每个本地资源文件的版本 (服务器给出的最后修改时间, HTTP 日期格式), 没有时为 null
 */
public class ResVersionMgr {
	private final SharedPreferences store;

	public ResVersionMgr(Context context) {
		store = context.getSharedPreferences("res_version", Context.MODE_PRIVATE);
	}

	public String getVersion(String localFile) {
		return store.getString(localFile, null);
	}

	public void setVersion(String localFile, String version) {
		// Storing a null version removes the key from SharedPreferences, so later reads return
		// null.
		store.edit().putString(localFile, version).commit();
	}
}
