/*
 * Answers whether a connected network exists and, as a side effect, refreshes the static proxy
 * flag.
 */
package android.taobao.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

/**
 * 网络状态. proxy 表示当前连接是否经过 HTTP 代理, 每次检查网络时更新.
 */
public class NetWork {
	public static boolean proxy = false;

	public static boolean isNetworkAvailable(Context context) {
		// Set from the JVM's http.proxyHost property on every check, whether or not a network is
		// found.
		proxy = !TextUtils.isEmpty(System.getProperty("http.proxyHost"));
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// No connectivity service or no active network counts as unavailable.
		return info != null && info.isConnected();
	}
}
