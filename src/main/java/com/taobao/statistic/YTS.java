/*
 * Identifies caught exceptions by the MD5 of their full printed stack trace and counts how often
 * each one occurs in this process. Each occurrence is written as a TBS trace line with id 2 on the
 * current page, carrying the hash, the exception text and the running count.
 */
package com.taobao.statistic;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;

/**
 * 异常统计: 以异常堆栈的MD5区分异常, 记录出现次数
 */
public class YTS {
	private static final HashMap<String, Integer> counts = new HashMap<String, Integer>();

	public static void onCaughException(Throwable e) {
		// A null throwable is neither counted nor traced.
		if (e == null) {
			return;
		}
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		String md5 = md5(sw.toString());
		int count;
		synchronized (counts) {
			Integer old = counts.get(md5);
			// First sight gives 1; the third identical stack gives 3.
			count = old == null ? 1 : old + 1;
			counts.put(md5, count);
		}
		TBS.trace(TBS.currentPage(), 2, md5, e.toString(), count);
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// %032x pads with leading zeros, so the hash is always 32 hex characters.
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception ex) {
			return "-";
		}
	}
}
