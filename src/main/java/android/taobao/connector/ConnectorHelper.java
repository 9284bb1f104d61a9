/*
 * Supplies a request URL, parses reply bytes and defines the asynchronous result callback.
 */
package android.taobao.connector;

/**
 * 给出请求地址并解析返回数据; 异步请求的结果交给 AsyncDataListener
 */
public interface ConnectorHelper {
	String getApiUrl();

	Object syncPaser(byte[] data);

	interface AsyncDataListener {
		void onDataArrive(Object result);
	}
}
