/*
 * Tests the launcher. With the location property set to the test point, WelcomeActivity locates
 * and starts MainActivity with that location and an address, and the main screen then builds from
 * that intent. The property is cleared after the test so it does not fix the point for other
 * tests.
 */
package com.taobao.mobile.taoaddictive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;

import com.aliyun.map.location.AliLocationManager;
import com.taobao.mobile.taoaddictive.activity.MainActivity;
import com.taobao.mobile.taoaddictive.activity.WelcomeActivity;
import com.taobao.mobile.taoaddictive.util.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@After
	public void clearLocation() {
		System.clearProperty(AliLocationManager.PROPERTY);
	}

	@Test
	public void launcherLocatesAndOpensMainWithTheLocation() throws Exception {
		System.setProperty(AliLocationManager.PROPERTY, AppTestSupport.TEST_LOCATION);
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		final Intent[] started = new Intent[1];
		// The start comes after background locating, so the lambda polls and keeps the intent it
		// finds in a one-element array, since a lambda cannot assign a captured local.
		AppTestSupport.waitUntil(() -> (started[0] = shadowOf(welcome).getNextStartedActivity()) != null);

		assertEquals(MainActivity.class.getName(), started[0].getComponent().getClassName());
		Location loc = started[0].getParcelableExtra(Constants.MAPPING_KEY_LOCATION);
		assertNotNull(loc);
		// The 1e-6 tolerance allows for the latitude and longitude being parsed from text.
		assertEquals(30.2791, loc.getLatitude(), 1e-6);
		assertEquals(120.1231, loc.getLongitude(), 1e-6);
		assertNotNull(started[0].getStringExtra("GeoAddress"));

		MainActivity main = Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
		assertNotNull(main.findViewById(R.id.auctions_map_view));
	}
}
