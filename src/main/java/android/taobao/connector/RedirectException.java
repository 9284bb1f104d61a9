/*
 * Checked exception that carries the connector which followed too many redirects.
 */
package android.taobao.connector;

/**
 * 重定向次数过多
 */
public class RedirectException extends Exception {
	public final ApiConnector connector;

	public RedirectException(ApiConnector connector, String message) {
		super(message);
		this.connector = connector;
	}
}
