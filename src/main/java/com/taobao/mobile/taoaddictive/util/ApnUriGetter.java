/*
 * Supplies the APN content URIs that ConnectionChangeReceiver checks, in order of preference.
 */
package com.taobao.mobile.taoaddictive.util;

import android.net.Uri;

public interface ApnUriGetter {
	public Uri[] getUriList();
}
