/*
 * Stand-in for the location SDK's listener (stubs/, not the SDK's code).
 */
package com.aliyun.map.location;

import android.location.Location;

public interface IAliLocationListener {
	void onLocationChanged(Location location);
}
