/*
 * Checked exception that carries the connector whose request failed, so the catcher can reach it.
 */
package android.taobao.connector;

/**
 * 请求失败,可重试
 */
public class ApiException extends Exception {
	public final ApiConnector connector;

	public ApiException(ApiConnector connector, String message) {
		super(message);
		this.connector = connector;
	}
}
