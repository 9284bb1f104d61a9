/*
 * Null-tolerant string helpers: the emptiness check treats null as empty, and stringValue never
 * returns null.
 */
package com.taobao.statistic.util;

public class StringUtils2 {
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * null 转为空串, 其余取 toString()
	 */
	public static String stringValue(Object value) {
		return value == null ? "" : value.toString();
	}
}
