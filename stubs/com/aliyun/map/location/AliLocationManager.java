/*
 * Stand-in for the location SDK's manager (stubs/, not the SDK's code). A device's fix cannot be
 * had here: the location is read from the system property "aliloc.location" ("lat,lon" in
 * degrees); without it, or with an unreadable value, the listener gets a failed fix (errno 1).
 */
package com.aliyun.map.location;

import android.content.Context;

public class AliLocationManager {
	public static final String PROPERTY = "aliloc.location";
	public static final int ERRNO_NO_FIX = 1;

	public AliLocationManager(Context context) {
	}

	public void register(String name) {
	}

	public void setTimeOut(int millis) {
	}

	public void start() {
	}

	public void stop() {
	}

	/** Answers the listener at once, on the calling thread. */
	public void getCurrentLocation(IAliLocationListener listener) {
		AliLocation loc = new AliLocation("aliloc", ERRNO_NO_FIX);
		String value = System.getProperty(PROPERTY);
		if (value != null) {
			try {
				String[] f = value.split(",");
				AliLocation fix = new AliLocation("aliloc", 0);
				fix.setLatitude(Double.parseDouble(f[0].trim()));
				fix.setLongitude(Double.parseDouble(f[1].trim()));
				fix.setTime(System.currentTimeMillis());
				loc = fix;
			} catch (RuntimeException e) {
				// unreadable: a failed fix
			}
		}
		listener.onLocationChanged(loc);
	}
}
