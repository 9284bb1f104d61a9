/*
 * Supplies a request URL and turns the returned bytes into a result.
 */
package android.taobao.apirequest;

/**
 * 给出请求地址并解析返回数据
 */
public interface ConnectorHelper {
	String getApiUrl();

	Object syncPaser(byte[] data);
}
