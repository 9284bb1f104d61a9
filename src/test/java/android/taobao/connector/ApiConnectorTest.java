/*
 * Robolectric tests of the helper-based ApiConnector against a local BackendServer reached as
 * localhost. They cover GET and POST, host-to-IP caching, gzip with a status listener, redirects
 * with captured response headers, retries that re-send the caller's headers, empty results for
 * oversize or cancelled calls, and asynchronous delivery. TextHelper supplies the URL and turns
 * the body into text.
 */
package android.taobao.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ApiConnectorTest {
	String base;

	/** Asks for its url and gives the body back as text. */
	static class TextHelper implements ConnectorHelper {
		final String url;

		TextHelper(String url) {
			this.url = url;
		}

		public String getApiUrl() {
			return url;
		}

		public Object syncPaser(byte[] data) {
			return new String(data);
		}
	}

	@Before
	public void startBackend() throws Exception {
		base = "http://localhost:" + BackendServer.start().getPort();
	}

	@After
	public void noListener() {
		// The status listener is static, so one left set would also receive the calls of later
		// tests.
		ApiConnector.setStautsListener(null);
	}

	ApiConnector connector(String path) {
		return new ApiConnector(RuntimeEnvironment.getApplication(), "test", new TextHelper(base + path), null);
	}

	@Test
	public void getAndPostGoThroughTheResolvedHost() {
		// A null body makes a GET, and a byte array makes a POST to the same URL.
		assertEquals("GET a=1 ", connector("/echo?a=1").syncConnect(null));
		assertEquals("POST a=1 x=2", connector("/echo?a=1").syncConnect("x=2".getBytes()));
		// Locked while read because the connector fills the map; after the calls, localhost maps
		// to 127.0.0.1.
		synchronized (ApiConnector.hostToIp) {
			assertEquals("127.0.0.1", ApiConnector.hostToIp.get("localhost"));
		}
	}

	@Test
	public void gzipBodyIsUnpackedAndItsWireSizeReported() {
		// The one-element array lets the anonymous listener store a value the test reads
		// afterwards.
		final int[] size = new int[1];
		ApiConnector.setStautsListener(new ApiConnectorStatusListener() {
			public void onFinish(int statusCode, int bytes, long millis, String url) {
				size[0] = bytes;
			}
		});
		// The body comes back unpacked, while onFinish reports the packed byte count.
		assertEquals("GET gzip=1 ", connector("/echo?gzip=1").syncConnect(null));
		// a gzip stream of so short a text is longer than the text
		assertTrue(size[0] > "GET gzip=1 ".length());
	}

	@Test
	public void redirectIsFollowedAndHeadersAreReturned() throws Exception {
		// The caller's map is filled with response fields under ApiConnector's key constants.
		HashMap headers = new HashMap();
		String to = URLEncoder.encode(base + "/echo?r=1", "UTF-8");
		assertEquals("GET r=1 ", connector("/redirect?to=" + to).syncConnect(null, headers));
		// 8 is the length of "GET r=1 ", the final reply after the redirect.
		assertEquals("200", headers.get(ApiConnector.RESPONSE_CODE));
		assertEquals("8", headers.get(ApiConnector.CONTENT_LENGTH));
		// a relative location stays on the server's own port
		String relative = URLEncoder.encode("/echo?r=2", "UTF-8");
		assertEquals("GET r=2 ", connector("/redirect?to=" + relative).syncConnect(null, new HashMap()));
	}

	@Test
	public void retryAfterANetworkErrorSendsTheCallersHeadersAgain() {
		final int[] calls = new int[1];
		// the first attempt goes to a closed port, the retry to the server
		ApiConnector c = new ApiConnector(RuntimeEnvironment.getApplication(), "test", new TextHelper(base + "/range/a1001.png") {
			@Override
			public String getApiUrl() {
				// The first call points at a closed port so the first attempt fails to connect;
				// every later call returns the real URL.
				return calls[0]++ == 0 ? "http://localhost:9/range/a1001.png" : super.getApiUrl();
			}
		}, null);
		HashMap headers = new HashMap();
		// Range from offset 10: a 206 after the retry shows the header went out again.
		headers.put("Range", "bytes=10-");
		c.syncConnect(null, headers);
		assertEquals("206", headers.get(ApiConnector.RESPONSE_CODE));
	}

	@Test
	public void tooLargeBodyAndCancelledCallGiveNothing() {
		// The /large reply yields an empty string.
		assertEquals("", connector("/large").syncConnect(null));
		final ApiConnector[] self = new ApiConnector[1];
		self[0] = new ApiConnector(RuntimeEnvironment.getApplication(), "test", new TextHelper(base + "/echo") {
			@Override
			public String getApiUrl() {
				// cancel runs inside getApiUrl, that is during syncConnect, and the call returns
				// ""; self lets the anonymous class reach its own instance.
				self[0].cancel();
				return super.getApiUrl();
			}
		}, null);
		assertEquals("", self[0].syncConnect(null));
	}

	@Test
	public void asyncConnectHandsTheResultToItsListener() throws Exception {
		final Object[] got = new Object[1];
		final CountDownLatch done = new CountDownLatch(1);
		ApiConnector c = connector("/echo?async=1");
		c.setDataListener(new ConnectorHelper.AsyncDataListener() {
			public void onDataArrive(Object result) {
				got[0] = result;
				done.countDown();
			}
		});
		c.asyncConnect(null);
		// Waits up to 10 seconds for the callback that arrives from the asynchronous delivery.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals("GET async=1 ", got[0]);
	}
}
