/*
 * init fills the static key, secret and ttid shared by every instance. generalRequestUrl merges an
 * instance's params and data params into one ordered map, appends credentials and sign only when
 * appKey is set, then writes the map after the base URL.
 */
package android.taobao.tutil;

import android.app.Application;

import com.taobao.wireless.android.utils.ParameterDigestUtils;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 开放接口请求地址: 参数按加入顺序, 数据参数合成一个 JSON 放在 data 里, 值都做 UTF-8 URL 编码.
 * init 之后再加上 app_key, ttid, t 和 sign (用 secret 对其余参数的签名).
 */
public class TaoApiRequest {
	static String appKey;
	static String appSecret;
	static String ttid;

	private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, Object> dataParams = new LinkedHashMap<String, Object>();

	public static void init(Application application, String appkey, String secret, String pluginName,
			String versionName) {
		appKey = appkey;
		appSecret = secret;
		// Plugin name and version joined by an underscore, for example demo_1.0.
		ttid = pluginName + "_" + versionName;
	}

	public void addParams(String key, String value) {
		if (key != null && value != null) {
			params.put(key, value);
		}
	}

	public void addDataParam(String key, Object value) {
		if (key != null && value != null) {
			dataParams.put(key, value);
		}
	}

	public String generalRequestUrl(String baseUrl) {
		// Works on a copy, so calling again never carries over an earlier timestamp or sign.
		LinkedHashMap<String, String> all = new LinkedHashMap<String, String>(params);
		if (!dataParams.isEmpty()) {
			// A params entry named data is overwritten here but keeps its original place, since
			// LinkedHashMap keeps a key's first position.
			all.put("data", new JSONObject(dataParams).toString());
		}
		if (appKey != null) {
			all.put("app_key", appKey);
			all.put("ttid", ttid);
			// Seconds since the epoch. sign is computed over the map as it stands next, covering
			// every entry before it but not itself.
			all.put("t", String.valueOf(System.currentTimeMillis() / 1000));
			all.put("sign", ParameterDigestUtils.digest(all, appSecret));
		}
		StringBuilder sb = new StringBuilder(baseUrl);
		char sep = baseUrl.indexOf('?') < 0 ? '?' : baseUrl.endsWith("?") || baseUrl.endsWith("&") ? 0 : '&';
		try {
			for (Map.Entry<String, String> e : all.entrySet()) {
				if (sep != 0) {
					sb.append(sep);
				}
				// Only values are encoded; keys are written as given.
				sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
				sep = '&';
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required on every Java platform, so this path is not expected to
			// run.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
