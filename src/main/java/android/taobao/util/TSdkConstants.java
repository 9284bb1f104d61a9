/*
 * URL helper that swaps or appends the sid query parameter.
 */
package android.taobao.util;

public class TSdkConstants {
	/**
	 * 把地址中的 sid 参数换成给定的 sid, 没有时加上; 地址或 sid 为空时原样返回
	 */
	public static String changeUrlSid(String url, String sid) {
		if (url == null || url.length() == 0 || sid == null || sid.length() == 0) {
			return url;
		}
		if (url.matches(".*[?&]sid=.*")) {
			// a?x=1&sid=old&y=2 becomes a?x=1&sid=S&y=2; without a sid, a?x=1 gets &sid=S and a
			// gets ?sid=S.
			return url.replaceAll("([?&])sid=[^&#]*", "$1sid=" + sid);
		}
		return url + (url.indexOf('?') < 0 ? "?" : "&") + "sid=" + sid;
	}
}
