/*
 * Callback for per-request statistics, called once as each request ends.
 */
package android.taobao.connector;

/**
 * 每次请求结束时收到状态码, 收到的字节数 (压缩时为压缩后的), 耗时和地址
 */
public interface ApiConnectorStatusListener {
	void onFinish(int statusCode, int size, long millis, String url);
}
