/*
 * Runs one blocking HTTP exchange per attempt on the caller's thread, with method, Range offset
 * and redirect handling taken from an ApiProperty. syncConnect repeats connectOnce until an
 * attempt neither fails to connect nor answers 5xx, and connectOnce reads the whole body into an
 * ApiResult through readAll.
 */
package android.taobao.apirequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 同步 HTTP 请求: 有 POST 数据时 POST, 否则 GET; 按 ApiProperty 重试, 跟随重定向和断点续传.
 */
public class ApiConnector {
	public static final int TIMEOUT = 10000;

	protected String url;
	protected ApiProperty property;

	public ApiConnector(String url, ApiProperty property) {
		this.url = url;
		// A null property falls back to the defaults: one attempt, redirects followed, no Range
		// header, GET.
		this.property = property != null ? property : new ApiProperty();
	}

	/**
	 * 失败 (连接异常或 5xx) 时重试, 最多 retryTimes 次
	 */
	public ApiResult syncConnect() {
		ApiResult result = null;
		// A retry count of 0 or below still makes one attempt. With 3 and replies 503, connect
		// failure, 200, all three run and the 200 is returned; a 404 stops at once.
		int times = Math.max(1, property.m_retryTimes);
		for (int i = 0; i < times; i++) {
			result = connectOnce();
			// ERROR_CONNECT is negative, so it needs its own test to count as retryable. When
			// every attempt fails, the last failure is returned.
			if (result.resultCode != ApiResult.ERROR_CONNECT && result.resultCode < 500) {
				break;
			}
		}
		return result;
	}

	private ApiResult connectOnce() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setInstanceFollowRedirects(property.m_followRedirects);
			if (property.m_position > 0) {
				conn.setRequestProperty("Range", "bytes=" + property.m_position + "-");
			}
			if (property.m_postData != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(property.m_postData);
				os.close();
			}
			int code = conn.getResponseCode();
			// Error replies carry their body on the error stream, which may be null; readAll then
			// gives null data.
			InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			return new ApiResult(code, readAll(is));
		} catch (IOException e) {
			return new ApiResult(ApiResult.ERROR_CONNECT, null);
		} finally {
			if (conn != null) {
				// Runs only after the body has been read in full, so disconnecting never cuts the
				// result short.
				conn.disconnect();
			}
		}
	}

	static byte[] readAll(InputStream is) throws IOException {
		if (is == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		is.close();
		return out.toByteArray();
	}
}
