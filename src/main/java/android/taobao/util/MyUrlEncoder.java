/*
 * Wraps URLDecoder.decode, which also turns + into a space and throws IllegalArgumentException on
 * a broken % escape.
 */
package android.taobao.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MyUrlEncoder {
	/**
	 * URL 解码; 编码名无效时原样返回
	 */
	public static String decode(String s, String enc) {
		try {
			return URLDecoder.decode(s, enc);
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
}
