/*
 * Assembles a request URL from parameters kept in insertion order.
 */
package android.taobao.connector;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 拼装请求地址: 参数按加入顺序接在基础地址后. 参数值由调用方自行编码.
 */
public class ApiRequest {
	protected LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	public void addParams(String key, String value) {
		// Null keys or values are dropped; adding a key again replaces its value but keeps its
		// first position.
		if (key != null && value != null) {
			params.put(key, value);
		}
	}

	public String generalRequestUrl(String baseUrl) {
		StringBuilder sb = new StringBuilder(baseUrl);
		char sep = baseUrl.indexOf('?') < 0 ? '?' : '&';
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
			sep = '&';
		}
		return sb.toString();
	}
}
