/*
 * Stand-in for the location SDK's AliLocation (stubs/, not the SDK's code): a Location with an
 * error number, 0 for a good fix.
 */
package com.aliyun.map.location;

import android.location.Location;

public class AliLocation extends Location {
	private final int errno;

	public AliLocation(String provider, int errno) {
		super(provider);
		this.errno = errno;
	}

	public int getErrno() {
		return errno;
	}
}
