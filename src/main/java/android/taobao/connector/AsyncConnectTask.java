/*
 * Runnable that performs the connector's blocking request and forwards whatever comes back, null
 * included, to the connector's data listener.
 */
package android.taobao.connector;

import java.util.Map;

/**
 * 在后台执行一次同步请求, 把结果交给连接器的 AsyncDataListener
 */
class AsyncConnectTask implements Runnable {
	private final ApiConnector connector;
	private final byte[] parameters;
	private final Map header;
	private final int time;

	AsyncConnectTask(ApiConnector connector, byte[] parameters, Map header, int time) {
		this.connector = connector;
		this.parameters = parameters;
		this.header = header;
		this.time = time;
	}

	public void run() {
		Object result = connector.syncConnect(parameters, header, time);
		// The listener is read only after the request ends and is called on whichever thread runs
		// this task.
		if (connector.dataListener != null) {
			connector.dataListener.onDataArrive(result);
		}
	}
}
