/*
 * Drives PersistentConnection's blocking push loop against the backend's /push endpoint, whose
 * query chooses the messages and how the stream ends. pushes runs the loop on its own thread and
 * records each observer call. An entry is the code, plus a colon and the response bytes as text
 * when there is a response. pushes fails if the loop is still alive after 15 seconds. The tests
 * cover plain messages followed by an error and a bad gateway, a 2048-character message on a
 * device with no mobile network, and a disconnect made from inside the observer.
 */
package android.taobao.persistconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PersistentConnectionTest {

	/** Runs the blocking loop on its own thread, as an app does, and waits for it to end. */
	static List<String> pushes(String query, final boolean stopOnFirst) throws Exception {
		String url = "http://127.0.0.1:" + BackendServer.start().getPort() + "/push?" + query;
		final PersistentConnection conn = new PersistentConnection(url, null);
		final List<String> seen = new ArrayList<String>();
		conn.registerPersistConnObserver(new PersistentConnectionObserver() {
			public void onGetPersistentMsgDone(int code, String info, Object response) {
				// The observer runs on the loop thread, so additions are synchronized; the caller
				// reads the list only after join.
				synchronized (seen) {
					seen.add(code + (response == null ? "" : ":" + new String((byte[]) response)));
				}
				if (stopOnFirst) {
					// Disconnecting from inside the callback ends the loop after the first
					// message, so exactly one entry is recorded.
					conn.disconnPersistence();
				}
			}
		});
		Thread loop = new Thread(() -> conn.startPersistentConn(url, RuntimeEnvironment.getApplication()));
		loop.start();
		// Waits at most 15 seconds; the assertion below turns a loop that never ends into a
		// failure instead of a hang.
		loop.join(15000);
		assertTrue("loop still running", !loop.isAlive());
		return seen;
	}

	@Test
	public void messagesKeepAliveErrorAndBadGatewayEndTheLoop() throws Exception {
		List<String> seen = pushes("key=all&msgs=hello,world&then=500", false);
		assertEquals(List.of(PersistentConnection.PERSISTENT_OK + ":hello", PersistentConnection.PERSISTENT_OK + ":world",
				String.valueOf(PersistentConnection.PERSISTENT_ERROR),
				String.valueOf(PersistentConnection.PERSISTENT_BADGATEWAY)), seen);
	}

	@Test
	public void aMessageOfAWholeReadBufferArrivesOnADeviceWithoutMobileRadio() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removing the mobile network info makes the device appear to have no mobile radio. The
		// 2048-character message and the one after it must each arrive whole, followed by the
		// bad-gateway end.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		String exact = "x".repeat(2048);
		List<String> seen = pushes("key=exact&msgs=" + exact + ",world", false);
		assertEquals(List.of(PersistentConnection.PERSISTENT_OK + ":" + exact, PersistentConnection.PERSISTENT_OK + ":world",
				String.valueOf(PersistentConnection.PERSISTENT_BADGATEWAY)), seen);
	}

	@Test
	public void disconnectStopsTheLoop() throws Exception {
		List<String> seen = pushes("key=stop&msgs=one,two", true);
		assertEquals(List.of(PersistentConnection.PERSISTENT_OK + ":one"), seen);
	}
}
