package com.taobao.mobile.taoaddictive;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Test helper: runs the main looper until the app's background work has delivered.
 */
public final class AppTestSupport {
	public static final String TEST_LOCATION = "30.2791,120.1231";

	private AppTestSupport() {
	}

	/** Idles the main looper until the condition holds, failing after ten seconds. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			Thread.sleep(20);
		}
	}
}
