/*
 * Connectivity helpers shared across the app: a quick connected check with an optional toast,
 * one-time registration of two receivers for connectivity changes on the application context, and
 * reading an APN's proxy so it can be applied process-wide through system properties. Registration
 * state lives in the static registeredOn, so register and unregister are synchronized on the class
 * and pair up.
 */
package com.taobao.mobile.taoaddictive.util;

import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.taobao.mobile.taoaddictive.R;

import java.util.HashMap;

public class NetworkUtil {
	/**
	 * 依次查找代理设置的 APN 表: 当前首选 APN, 然后是当前使用的 APN
	 */
	public static final ApnUriGetter APN_URI_GETTER = new ApnUriGetter() {
		@Override
		public Uri[] getUriList() {
			return new Uri[] { Uri.parse("content://telephony/carriers/preferapn"),
					Uri.parse("content://telephony/carriers/current") };
		}
	};

	private static final ConnectionChangeReceiver connectionChangeReceiver = new ConnectionChangeReceiver(
			APN_URI_GETTER);
	/**
	 * The application context the receivers are registered on, or null; it is compared by
	 * identity, so a second register call is a no-op.
	 */
	private static Context registeredOn;

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No ConnectivityManager and no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 无网络时提示并返回 false
	 */
	public static boolean checkNetworkAndToast(Context context) {
		if (isNetworkAvailable(context)) {
			return true;
		}
		Toast.makeText(context, R.string.message_disconnect_network_retry, Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * 注册网络断开提示和按 APN 设置代理的接收器, 注册在 Application 上
	 */
	public static synchronized void regConnectivityReceiver(Context context) {
		// Registering on the application context ties the receivers to the process instead of to
		// the calling activity.
		Context app = context.getApplicationContext();
		if (registeredOn == app) {
			return;
		}
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		app.registerReceiver(ConnectivityReceiver.getInstance(), filter);
		app.registerReceiver(connectionChangeReceiver, filter);
		registeredOn = app;
	}

	public static synchronized void unRegConnectivityReceiver(Context context) {
		if (registeredOn == null) {
			return;
		}
		registeredOn.unregisterReceiver(ConnectivityReceiver.getInstance());
		registeredOn.unregisterReceiver(connectionChangeReceiver);
		registeredOn = null;
	}

	/**
	 * 读取 APN 的代理, 没有代理或读不到时返回 null; 结果含 "host" 和 "port"
	 */
	public static HashMap<String, String> getProxyInfo(Context context, Uri uri) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { "proxy", "port" }, null,
					null, null);
			// Only the first row is read, and an empty proxy host means no proxy.
			if (c != null && c.moveToFirst()) {
				String host = c.getString(0);
				if (!TextUtils.isEmpty(host)) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("host", host);
					String port = c.getString(1);
					// A host with an empty port falls back to 80, so host h with no port yields
					// {host=h, port=80}.
					map.put("port", TextUtils.isEmpty(port) ? "80" : port);
					return map;
				}
			}
		} catch (RuntimeException e) {
			// Provider failures are logged and end in null, the same result as having no proxy.
			Log.e("NetworkUtil", "getProxyInfo " + uri + ": " + e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * 设置 HTTP 代理, 所有连接随之走代理
	 */
	public static void setProxy(String host, String port) {
		// These are JVM-wide system properties, so every later HTTP connection in the process uses
		// the proxy until they change.
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", port);
	}
}
