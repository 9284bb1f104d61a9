/*
 * Keeps small string values in a private SharedPreferences file named "usertrack_depository",
 * through one shared instance. getInstance builds that instance lazily. setContext must be called
 * on it before putValue or getValue can do anything, because both skip their work while the
 * context is null. Values are stored as text through StringUtils2.stringValue, and getValue
 * returns "" for a missing key.
 */
package com.taobao.statistic.library;

import android.content.Context;
import android.content.SharedPreferences;

import com.taobao.statistic.util.StringUtils2;

import java.util.concurrent.locks.ReentrantLock;

/**
 * 暂存数据存储器<br>
 * <p>在需要临时缓存一些简单数据的情况下使用</p>
 */
public class DepositoryStore {
	private static DepositoryStore instance = null;
	private Context context = null;
	private static ReentrantLock lock = new ReentrantLock();

	/**
	 * 通过Singleton模式返回实例
	 */
	public static DepositoryStore getInstance() {
		// The outer null check skips the lock once the instance exists, and the inner check under
		// the lock keeps two racing threads from each creating one.
		if (instance == null) {
			try {
				lock.lock();
				if (instance == null) {
					instance = new DepositoryStore();
				}
			} finally {
				lock.unlock();
			}
		}
		
		return instance;
	}
	
	
	/**
	 * 设置上下文对象
	 */
	public void setContext(Context context) {
		this.context = context;
	}
	

	public void putValue(String key, Object value) {
		// An empty key or a missing context turns the call into a no-op.
		if(!StringUtils2.isEmpty(key) && this.context != null) {
			SharedPreferences preferences = this.context.getSharedPreferences(
					"usertrack_depository", Context.MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putString(key, StringUtils2.stringValue(value));
					// commit writes before returning, so a later getValue sees the value.
					editor.commit();
				}
			}
		}
	}
	
	public String getValue(String key) {
		String value = "";
		if(!StringUtils2.isEmpty(key) && this.context != null) {
			SharedPreferences preferences = this.context.getSharedPreferences(
					"usertrack_depository", Context.MODE_PRIVATE);
			if(preferences != null) {
				value = preferences.getString(key, "");
			}
		}
		
		return value;
	}
	
	/**
	 * 重置单例实例
	 */
	public void reset() {
		// Only the static field is cleared, and the stored preferences stay as they are. The next
		// getInstance builds a new instance whose context is null, so setContext has to be called
		// again.
		instance = null;
	}
}
