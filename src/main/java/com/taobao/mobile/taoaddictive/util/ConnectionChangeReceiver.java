/*
 * On each broadcast, walks the URIs returned by the supplied ApnUriGetter and applies the proxy
 * host and port from the first one that NetworkUtil.getProxyInfo resolves to a non-null map.
 */
package com.taobao.mobile.taoaddictive.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

public class ConnectionChangeReceiver extends BroadcastReceiver
{
	private ApnUriGetter apnUriGetter;

	public ConnectionChangeReceiver(ApnUriGetter apnUriGetter) {
		super();
		this.apnUriGetter = apnUriGetter;
	}

	/**
	 * 网络改变 按第一个可用APN的代理信息重新设置代理
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		HashMap<String, String> currentApn = null;
		Uri uris[] = apnUriGetter.getUriList();
		for (int i = 0; i < uris.length; i++) {
			Uri uri = uris[i];
			// Null entries in the array are skipped.
			if (uri != null) {
				currentApn = NetworkUtil.getProxyInfo(context,uri);
			}
			if (currentApn != null) {
				NetworkUtil.setProxy(currentApn.get("host"),currentApn.get("port"));
				// Stops at the first match, so earlier URIs take precedence; if none resolves,
				// setProxy is not called and the current proxy stays as it was.
				break;
			}
		}
	}
}
