/*
 * Small string helpers for left-trimming, address display and adding the ttid channel parameter to
 * item links.
 */
package com.taobao.mobile.taoaddictive.util;

import android.content.Context;
import android.text.TextUtils;

import com.taobao.mobile.taoaddictive.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {
	/**
	 * 去掉开头的空白, null 返回 null
	 */
	public static String ltrim(String str) {
		if (str == null) {
			return null;
		}
		int i = 0;
		// Uses Character.isWhitespace, and trailing whitespace is kept: "  ab " becomes "ab ".
		while (i < str.length() && Character.isWhitespace(str.charAt(i))) {
			i++;
		}
		return str.substring(i);
	}

	/**
	 * 把 "市-区-地点" 形式的地址拼成可读地址, 去掉空段和 "null" 段; 什么都没有时返回 "未知"
	 */
	public static String makeAddressString(Context context, String address) {
		StringBuilder sb = new StringBuilder();
		if (address != null) {
			for (String part : address.split("-")) {
				part = part.trim();
				// Parts are joined with no separator: " A - null -B" gives "AB".
				if (part.length() > 0 && !"null".equals(part)) {
					sb.append(part);
				}
			}
		}
		return sb.length() > 0 ? sb.toString() : context.getString(R.string.common_str_unknow);
	}

	/**
	 * 宝贝页面地址加上渠道参数 ttid, 已有时不再重复添加
	 */
	public static String appendURLParamsForTaobaoCard(Context context, String url) {
		if (TextUtils.isEmpty(url) || url.contains("ttid=")) {
			return url;
		}
		String ttid;
		try {
			ttid = URLEncoder.encode(Constants.TTID, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ttid = Constants.TTID;
		}
		// Appends with ? or & depending on whether a query already exists: "p?id=1" becomes
		// "p?id=1&ttid=" followed by the encoded value.
		return url + (url.indexOf('?') < 0 ? "?" : "&") + "ttid=" + ttid;
	}
}
