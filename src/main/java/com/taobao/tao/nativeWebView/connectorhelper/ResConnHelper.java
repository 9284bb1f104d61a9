/*
 * Connector helper for a single resource: the caller sets the URL before the request, and the
 * parser decodes the response bytes as UTF-8 text.
 */
package com.taobao.tao.nativeWebView.connectorhelper;

import android.taobao.connector.ConnectorHelper;

import java.io.UnsupportedEncodingException;

/**
 * Asks for one web resource; the body comes back as UTF-8 text.
 */
public class ResConnHelper implements ConnectorHelper {

	private String url;

	@Override
	public String getApiUrl() {
		return url;
	}

	/**
	 * getApiUrl returns null until this has been called.
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public Object syncPaser(byte[] bytes) {
		try {
			return new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
