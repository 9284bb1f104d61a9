/*
 * Returns whatever URL was last set as the API URL (null until setUrl is called), and passes
 * response bytes through unchanged, with an empty body turned into null.
 */
package com.taobao.tao.nativeWebView.connectorhelper;

import android.taobao.connector.ConnectorHelper;

public class HtmlConnHelper implements ConnectorHelper {
	
	private String url;

	@Override
	public String getApiUrl() {
		return url;
	}
	
	public void setUrl(String url){
		this.url = url;;
	}

	@Override
	public Object syncPaser(byte[] bytes) {
		return bytes.length == 0 ? null : bytes;
	}

}
