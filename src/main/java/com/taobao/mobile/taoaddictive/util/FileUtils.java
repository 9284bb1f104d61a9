/*
 * Fetches an image over HTTP and decodes it to a Bitmap. It returns null for a null URL, a non-200
 * response, a timeout (10 s to connect, 10 s per read) or any other exception, which is logged.
 * The connection is always disconnected in finally.
 */
package com.taobao.mobile.taoaddictive.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtils {
	/**
	 * 下载并解码图片, 失败时返回 null
	 */
	public static Bitmap getFromUrl(String url) {
		if (url == null) {
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			Bitmap bm = BitmapFactory.decodeStream(is);
			is.close();
			return bm;
		} catch (Exception e) {
			Log.e("FileUtils", "getFromUrl failed: " + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
