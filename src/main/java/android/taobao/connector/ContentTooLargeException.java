/*
 * Checked exception that carries the connector whose reply went over the size limit.
 */
package android.taobao.connector;

/**
 * 应答超过大小上限
 */
public class ContentTooLargeException extends Exception {
	public final ApiConnector connector;

	public ContentTooLargeException(ApiConnector connector, String message) {
		super(message);
		this.connector = connector;
	}
}
