/*
 * Background lookup of one host name whose outcome updates ApiConnector's shared host-to-IP map.
 */
package android.taobao.connector;

import android.taobao.util.TaoLog;

import java.net.InetAddress;

/**
 * 解析主机名, 把 IP 放进 ApiConnector 的主机缓存; 解析失败只清掉等待标记, 下次再解析
 */
class DnsResolveTask implements Runnable {
	private final String host;

	DnsResolveTask(String host) {
		this.host = host;
	}

	public void run() {
		String ip = null;
		try {
			ip = InetAddress.getByName(host).getHostAddress();
		} catch (Exception e) {
			TaoLog.Loge("DnsResolveTask", host + ": " + e);
		}
		// Both maps change under the hostToIp lock, so a thread holding that lock sees the stored
		// IP and the cleared pending mark together.
		synchronized (ApiConnector.hostToIp) {
			if (ip != null) {
				ApiConnector.hostToIp.put(host, ip);
			}
			ApiConnector.pendingDnsHosts.remove(host);
		}
	}
}
