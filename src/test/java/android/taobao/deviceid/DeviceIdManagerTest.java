/*
 * Exercises DeviceIdManager against a local backend under Robolectric. setUp starts the backend,
 * fixes the phone's device id and mounts external storage. Each test builds a manager through
 * newManager, so the singleton behaves as in a new process. Outcomes are read from the broadcasts
 * the manager sends, counted by broadcasts, and from two stored copies: the private preferences
 * and the encrypted file at sdFile. The first test covers creation, a restart with no reachable
 * server, and a forced update; the second covers a missing device id.
 */
package android.taobao.deviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.taobao.connector.ApiConnector;
import android.taobao.filecache.FileAccesser;
import android.taobao.util.Base64;
import android.taobao.util.DESede;
import android.taobao.util.PhoneInfo;
import android.telephony.TelephonyManager;

import backend.BackendServer;

import com.taobao.mobile.taoaddictive.AppTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdManagerTest {
	/**
	 * The TTID passed to init on every start.
	 */
	static final String TTID = "212200@taoAddictive_android_1.0.1";
	Application app;
	String mtop;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// BackendServer.start() supplies the port; the resulting mtop url is given to each manager
		// as its API base.
		mtop = "http://127.0.0.1:" + BackendServer.start().getPort() + "/mtop";
		// This IMEI is also the DESede key the first test uses to open the external file, so the
		// two must stay in step.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// The external copy checked at sdFile requires external storage to be reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** A new process: the manager keeps one instance per process. */
	static DeviceIdManager newManager(String apiBaseUrl) throws Exception {
		// Clearing the private static field instance by reflection makes getInstance build a fresh
		// manager; renaming that field breaks every test here.
		Field f = DeviceIdManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		DeviceIdManager m = DeviceIdManager.getInstance();
		m.mApiBaseUrl(apiBaseUrl);
		// Limits the manager to a single try, so an unreachable server leads straight to the
		// outcome broadcast.
		m.setmMaxTryNum(1);
		return m;
	}

	int broadcasts(String action) {
		int n = 0;
		// Counts every matching broadcast sent so far in the test, so the waits below compare
		// against running totals 1, 2 and 3.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			n += action.equals(i.getAction()) ? 1 : 0;
		}
		return n;
	}

	String sdFile() {
		return Environment.getExternalStorageDirectory() + "/" + app.getPackageName() + "/.deviceidInfo/info.dat";
	}

	@Test
	public void createdIdIsSavedSecretlyAndAnnouncedThenReadBackWithoutAsking() throws Exception {
		final DeviceIdManager m = newManager(mtop);
		final List<String> asked = new CopyOnWriteArrayList<String>();
		// Records each url the connector requests; the listener is cleared in finally so later
		// tests are not recorded.
		ApiConnector.setStautsListener((code, size, millis, url) -> asked.add(url));
		try {
			m.init(app, TTID, false);
			AppTestSupport.waitUntil(() -> broadcasts(DeviceIdManager.ACTION_CREATE_NEW_DEVICEID) == 1);
		} finally {
			ApiConnector.setStautsListener(null);
		}
		// the server is told what the caller said of the device
		assertTrue(asked.get(0), asked.get(0).contains("new_devices=false"));
		String id = m.getDeviceId();
		assertEquals(24, id.length());
		// Both copies must agree. The preferences hold the JSON, and the external file holds it as
		// Base64 of DESede encryption keyed by the IMEI bytes. Decrypting gives back the exact
		// preference string when read as ISO-8859-1.
		String saved = app.getSharedPreferences("deviceId_store", Context.MODE_PRIVATE).getString("deviceId_jsoniInfo", "");
		assertEquals(id, new JSONObject(saved).getString("deviceId"));
		byte[] sealed = FileAccesser.read(sdFile());
		byte[] open = DESede.decryptMode(PhoneInfo.getImei(app).getBytes(), Base64.decodeBase64(sealed));
		assertEquals(saved, new String(open, "ISO-8859-1"));

		// next start: no server reachable, the saved id is used
		final DeviceIdManager again = newManager("http://127.0.0.1:9/mtop");
		again.init(app, TTID, false);
		AppTestSupport.waitUntil(() -> broadcasts(DeviceIdManager.ACTION_CREATE_NEW_DEVICEID) == 2);
		assertEquals(id, again.getDeviceId());

		// asking again clears what was saved and fetches a new one
		again.mApiBaseUrl(mtop);
		again.updateDeviceId();
		AppTestSupport.waitUntil(() -> broadcasts(DeviceIdManager.ACTION_CREATE_NEW_DEVICEID) == 3);
		assertEquals(id, again.getDeviceId());
		assertNotNull(FileAccesser.read(sdFile()));
	}

	@Test
	public void failedAnswerIsAnnounced() throws Exception {
		// With no device id there is no IMEI; the manager then announces
		// ACTION_CREATE_NEW_DEVICEID_FAIL and getDeviceId stays null.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		DeviceIdManager m = newManager(mtop);
		m.init(app, TTID, false);
		AppTestSupport.waitUntil(() -> broadcasts(DeviceIdManager.ACTION_CREATE_NEW_DEVICEID_FAIL) == 1);
		assertTrue(m.getDeviceId() == null);
	}
}
