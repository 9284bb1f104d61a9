/*
 * Turns raw image bytes into a Bitmap through BitmapFactory, screening out null or empty arrays
 * first.
 */
package android.taobao.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHelper {
	/**
	 * 解码图片数据, 空数据或无法解码时返回 null
	 */
	public static Bitmap Bytes2Bimap(byte[] data) {
		return data == null || data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
