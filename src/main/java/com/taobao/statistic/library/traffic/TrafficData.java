/*
 * Mutable holder for one reading of sent and received byte totals; TBS adds the two to get the
 * traffic used by the process.
 */
package com.taobao.statistic.library.traffic;

/**
 * 一次读取的收发字节数
 */
public class TrafficData {
	private long sndBytes;
	private long rcvBytes;

	public long getSndBytes() {
		return sndBytes;
	}

	public void setSndBytes(long sndBytes) {
		this.sndBytes = sndBytes;
	}

	public long getRcvBytes() {
		return rcvBytes;
	}

	public void setRcvBytes(long rcvBytes) {
		this.rcvBytes = rcvBytes;
	}
}
