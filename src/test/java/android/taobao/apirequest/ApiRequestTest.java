/*
 * Robolectric tests of ApiRequestMgr and ApiConnector against a local BackendServer. They cover
 * GET, POST via ApiProperty post data, retries on a failing endpoint, a redirect that is not
 * followed, and byte-range requests through position.
 */
package android.taobao.apirequest;

import static org.junit.Assert.assertEquals;

import backend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
	String base;

	@Before
	public void startBackend() throws Exception {
		// A fresh server is started before each test, and its port forms base.
		base = "http://127.0.0.1:" + BackendServer.start().getPort();
	}

	@Test
	public void managerGetsAndPropertyPosts() throws Exception {
		ApiResult get = ApiRequestMgr.getInstance().syncConnect(base + "/echo?a=1", null);
		assertEquals(200, get.resultCode);
		// Echo replies with method, query and body: here the body is empty, hence the trailing
		// space, and the query-less POST below shows the query as null.
		assertEquals("GET a=1 ", new String(get.bytedata, "UTF-8"));
		ApiProperty post = new ApiProperty() {
			{
				// Instance initializer of an anonymous subclass sets the post data, and that body
				// makes the connector POST.
				m_postData = "x=2".getBytes();
			}
		};
		assertEquals("POST null x=2", new String(new ApiConnector(base + "/echo", post).syncConnect().bytedata, "UTF-8"));
	}

	@Test
	public void failuresAreRetriedUpToTheRetryTimes() throws Exception {
		ApiProperty once = new ApiProperty();
		// The flaky endpoint fails the first two calls for each key, and distinct keys keep the
		// two cases apart; with the default retry count no third call happens, so 503 remains.
		ApiResult failed = new ApiConnector(base + "/flaky?key=once&fail=2", once).syncConnect();
		assertEquals(503, failed.resultCode);
		ApiProperty thrice = new ApiProperty();
		// Three attempts: two 503 replies, then success, as "call 3" confirms.
		thrice.setRetryTimes(3);
		ApiResult third = new ApiConnector(base + "/flaky?key=thrice&fail=2", thrice).syncConnect();
		assertEquals(200, third.resultCode);
		assertEquals("call 3", new String(third.bytedata, "UTF-8"));
	}

	@Test
	public void redirectIsKeptWhenNotFollowed() throws Exception {
		ApiProperty p = new ApiProperty();
		// With redirects not followed, the 302 itself is the result.
		p.setFollowRedirects(false);
		String to = URLEncoder.encode(base + "/echo", "UTF-8");
		assertEquals(302, new ApiConnector(base + "/redirect?to=" + to, p).syncConnect().resultCode);
	}

	@Test
	public void positionAsksForTheRestOrIsPastTheEnd() {
		// Full length first, to work out the expected remainder.
		int whole = new ApiConnector(base + "/range/a1001.png", null).syncConnect().bytedata.length;
		ApiProperty p = new ApiProperty();
		// Position 10 asks for bytes from offset 10, which gives 206 with whole - 10 bytes; a
		// position equal to the length lies past the last byte and gives 416.
		p.setPosition(10);
		ApiResult rest = new ApiConnector(base + "/range/a1001.png", p).syncConnect();
		assertEquals(206, rest.resultCode);
		assertEquals(whole - 10, rest.bytedata.length);
		p.setPosition(whole);
		assertEquals(416, new ApiConnector(base + "/range/a1001.png", p).syncConnect().resultCode);
	}
}
