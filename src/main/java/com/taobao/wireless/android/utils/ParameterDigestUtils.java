/*
 * Signs a parameter map, so {b=2, a=1} with secret "s" hashes the text "a=1b=2s". Pairs are joined
 * without separators, and a null value appends as "null".
 */
package com.taobao.wireless.android.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * 参数防篡改签名: 按键名排序拼接 key=value, 末尾接密钥, 取 MD5 (32位小写十六进制)
 */
public class ParameterDigestUtils {
	public static String digest(Map<String, ?> params, String secret) {
		StringBuilder sb = new StringBuilder();
		// TreeMap sorts the keys by natural String order and throws on a null key.
		for (Map.Entry<String, ?> e : new TreeMap<String, Object>(params).entrySet()) {
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		sb.append(secret);
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			// Turns a failing MD5 or UTF-8 lookup into an unchecked exception, so no empty
			// signature is ever returned.
			throw new IllegalStateException(e);
		}
	}
}
