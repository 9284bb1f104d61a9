/*
 * Pluggable image decoder: isSupport checks whether the bytes suit this helper, and Bytes2Bimap
 * decodes them.
 */
package com.taobao.tao.util;

import android.graphics.Bitmap;

/**
 * 解码特定格式的图片数据; key 为图片的地址
 */
public interface IBitmapHelper {
	boolean isSupport(byte[] buffer, String key);

	Bitmap Bytes2Bimap(byte[] buffer, String key);
}
