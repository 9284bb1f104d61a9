/*
 * Base for subclasses that inspect navigated URLs: filtrate decides interception, and shared
 * helpers extract a redirect target from filtedUrl and post messages to the owner's Handler.
 */
package com.taobao.tao.nativeWebView;

import android.os.Handler;
import android.os.Message;
import android.taobao.util.MyUrlEncoder;
import android.taobao.util.TSdkConstants;

public abstract class UrlFilter {

	protected boolean loginFilted;
	protected String filtedUrl;
	protected String hostUrl;
	protected Handler handler; // the parent Handler to receive all the data.

	public UrlFilter(Handler handler) {
		this.handler = handler;

	}

	/**
	 * 验证是否有重定向的地址，或者经过验证后的跳转
	 * 
	 * @param url
	 */
	public abstract boolean filtrate(String url);

	public String getFiltedUrl() {
		return filtedUrl;
	}

	/**
	 * get the next URL which will be redirect to
	 * 
	 * @param url
	 */
	public int getNextUrl(String url) {
		int index = -1;

		String[] str = { "TPL_redirect_url=", "tpl_redirect_url=",
				"redirectURL=", "redirect_url=" };

		int l = str.length;

		if (url != null && url.length() > 0) {
			// Keys are tried in array order and the first present wins; the result is the index
			// after it, e.g. "a?redirect_url=x" gives 15, else -1.
			for (int i = 0; i < l; i++) {
				int tmpi = -1;
				if ((tmpi = url.indexOf(str[i])) != -1) {
					index = tmpi + str[i].length();
					break;
				}
			}
		}
		return index;
	}

	/**
	 * 验证成功后，会返回重定向地址。
	 * 
	 * @param sid
	 */
	public String getRedirectUrl(String sid) {
		String resRedirectUrlStr = "";
		// null means no login redirect was seen; a null filtedUrl gives an empty string without
		// sid handling.
		if (!loginFilted)
			return null;
		if (filtedUrl == null)
			return resRedirectUrlStr;

		int index = getNextUrl(filtedUrl);

		// Needs at least two characters after the key; the value runs to the next '&' and is
		// URL-decoded as UTF-8 before being passed with sid to changeUrlSid.
		if (index != -1 && index + 1 < filtedUrl.length()) {
			resRedirectUrlStr = filtedUrl.substring(index);
			index = resRedirectUrlStr.indexOf("&");
			if (index != -1)
				resRedirectUrlStr = resRedirectUrlStr.substring(0, index);
			resRedirectUrlStr = MyUrlEncoder.decode(resRedirectUrlStr, "UTF-8");
		}
		resRedirectUrlStr = TSdkConstants.changeUrlSid(resRedirectUrlStr, sid);

		return resRedirectUrlStr;
	}

	/**
	 * 通知owner
	 * 
	 * @param msg
	 *            要发送的消息
	 */
	public void notifyParent(Message msg) {

		if (handler != null)
			handler.sendMessage(msg);
	}

	/**
	 * 设置parent Handler
	 * 
	 * @param handler
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
