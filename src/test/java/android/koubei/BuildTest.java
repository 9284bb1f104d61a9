/*
 * Robolectric tests of Build's static client fields. init takes the device and subscriber IDs from
 * the shadowed TelephonyManager and the city from the city preferences. setClientCity and
 * clearClientCity keep those preferences in step with the fields. newProcess resets Build's
 * private init flag and cached preferences through reflection, so each test runs init as a fresh
 * start.
 */
package android.koubei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

	/** Build keeps its first init for the process; a new start is a new process. */
	static void newProcess() throws Exception {
		// These names must match Build's private fields; after a rename getDeclaredField throws
		// NoSuchFieldException and every test fails.
		Field f = Build.class.getDeclaredField("mHasInited");
		f.setAccessible(true);
		f.setBoolean(null, false);
		Field prefs = Build.class.getDeclaredField("prefs");
		prefs.setAccessible(true);
		prefs.set(null, null);
	}

	@Test
	public void initReadsDeviceScreenChannelCityAndVersion() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		shadowOf(tm).setSubscriberId("460001234567890");
		// The city is saved before the reset, so init has to read it back from preferences.
		app.getSharedPreferences(Build.CITY_INFO_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString("client_cityName", "杭州").putInt("client_city_posx", 120155100).commit();
		// Reset after the preferences are written and before init.
		newProcess();
		Build.init(app);
		assertEquals("356938035643809", Build.CLIENT_IMEI);
		assertEquals("460001234567890", Build.CLIENT_IMSI);
		// The screen size text is the width, "*", then the height.
		assertEquals(Build.CLIENT_SCREEN_W + "*" + Build.CLIENT_SCREEN_H, Build.CLIENT_SCREEN_SIZE);
		assertEquals("212200", Build.CLIENT_SOURCE);
		assertEquals("杭州", Build.CLIENT_CITY_NAME);
		assertEquals(120155100, Build.CLIENT_CITY_LOCATION_X);
		assertEquals(181000000, Build.CLIENT_CITY_LOCATION_Y);
		assertEquals("1.0", Build.CLIENT_VERSION);
		assertEquals(app.getPackageName(), Build.CLIENT_APP_NAME);
	}

	@Test
	public void cityIsSavedUnlessItsNameIsEmptyAndClearWipesIt() throws Exception {
		newProcess();
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences(Build.CITY_INFO_PREFERENCES, Context.MODE_PRIVATE);
		// The first number is stored as client_city_posy. The second call, with an empty name,
		// leaves both the fields and the preferences as the first call set them.
		Build.setClientCity(app, "3", "杭州", 30274100, 120155100);
		Build.setClientCity(app, "", "", 1, 2);
		assertEquals("杭州", Build.CLIENT_CITY_NAME);
		assertEquals("杭州", prefs.getString("client_cityName", null));
		assertEquals(30274100, prefs.getInt("client_city_posy", 0));
		// Clearing removes the saved name from the preferences.
		Build.clearClientCity(app);
		assertNull(prefs.getString("client_cityName", null));
	}
}
