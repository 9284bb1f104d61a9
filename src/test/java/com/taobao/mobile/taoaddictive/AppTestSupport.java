/*
 * Runs the app's activities under Robolectric's paused main looper until their background work has
 * delivered. startMain builds the main screen from an intent that carries a fixed location and an
 * address. It then polls until the map holds its first POI overlay. waitUntil is the polling step
 * that the other helpers and the tests share. finishBackgroundWork belongs in @After methods, so
 * that AsyncTask work started by one test drains before the next test runs.
 */
package com.taobao.mobile.taoaddictive;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Looper;

import backend.BackendServer;

import com.taobao.mobile.taoaddictive.activity.MainActivity;
import com.taobao.mobile.taoaddictive.util.Constants;
import com.taobao.mobile.taoaddictive.view.AuctionsMapView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Test helper: runs the main looper until the app's background work has delivered.
 */
public final class AppTestSupport {
	/**
	 * Latitude first, then longitude, separated by a comma; startMain splits it at the comma, and
	 * StartTest passes it as the location property.
	 */
	public static final String TEST_LOCATION = "30.2791,120.1231";

	private AppTestSupport() {
	}

	/**
	 * Starts the backend stand-in and the main screen as the launcher does, located at
	 * TEST_LOCATION, and waits until the first search has put its POIs on the map.
	 */
	public static MainActivity startMain() throws Exception {
		BackendServer.start();
		Location loc = new Location("test");
		String[] ll = TEST_LOCATION.split(",");
		loc.setLatitude(Double.parseDouble(ll[0]));
		loc.setLongitude(Double.parseDouble(ll[1]));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra(Constants.MAPPING_KEY_LOCATION, loc);
		intent.putExtra("GeoAddress", "杭州市-西湖区");
		// setup() runs create, start and resume, so the first search has begun but has not yet
		// been delivered when this line returns.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		final AuctionsMapView map = (AuctionsMapView) main.findViewById(R.id.auctions_map_view);
		waitUntil(() -> map.getCurrentAuctionsPoiOverlay() != null);
		return main;
	}

	/**
	 * Lets the searches and suggestion loads still running end inside the test that started them,
	 * so that their results do not reach the next test's main looper.
	 */
	public static void finishBackgroundWork() throws Exception {
		// a second of clock time lets the delayed suggestion loads run and post
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Both checks are needed: a task still waiting in the queue has no active thread, so a
		// zero active count alone could pass too early.
		waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		// Runs whatever the finished tasks posted back to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, failing after ten seconds. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		// The deadline uses the wall clock because idleFor moves the shadow clock 100 ms on every
		// pass.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// moves the clock too, so delayed posts (also on background loopers) come due
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in time");
			}
			// A real sleep gives the background threads time to run between idles.
			Thread.sleep(20);
		}
	}
}
