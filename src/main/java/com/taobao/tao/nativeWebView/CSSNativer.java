/*
 * Rewrites each url(...) reference in CSS text. A reference with a scheme or a leading "/" is kept
 * as it is; any other reference gets baseUrl put in front, and the original quote characters stay
 * in place.
 */
package com.taobao.tao.nativeWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 样式表存到本地后, 其中相对地址的 url(...) 改为以样式表原来所在目录为基准的完整地址
 */
public class CSSNativer {
	/**
	 * Group 1 is an optional quote, and \1 requires the same quote to close the reference; group 2
	 * runs up to a quote or ")".
	 */
	private static final Pattern URL = Pattern.compile("url\\(\\s*(['\"]?)([^'\")]+)\\1\\s*\\)");

	public String replace(String css, String baseUrl) {
		if (css == null) {
			return null;
		}
		Matcher m = URL.matcher(css);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String ref = m.group(2).trim();
			boolean absolute = ref.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") || ref.startsWith("/");
			// baseUrl "res/" and url('img/a.png') give url('res/img/a.png'). baseUrl is joined as
			// it is, so it needs its own trailing slash, and quoteReplacement keeps a "$" or "\"
			// in the text from being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement("url(" + m.group(1) + (absolute ? ref : baseUrl + ref)
					+ m.group(1) + ")"));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
