package com.taobao.tao.nativeWebView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.taobao.threadpool2.ThreadPage;
import android.webkit.JsResult;

import backend.BackendServer;

import com.taobao.mobile.taoaddictive.AppTestSupport;
import com.taobao.tao.nativeWebView.connectorhelper.HtmlConnHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeWebViewTest {
	/**
	 * Both urls are served by the /res/ context of BackendServer, and the port is its default, so
	 * backend.port must stay unset for them to resolve.
	 */
	static final String CSS = "http://127.0.0.1:18765/res/common.css";
	static final String JS = "http://127.0.0.1:18765/res/app.js";

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	@Test
	public void resourcesAreFetchedByUseKeptWithTheirVersionAndLocalizedInPages() throws Exception {
		BackendServer.start();
		Context app = RuntimeEnvironment.getApplication();
		ResUsedCounter counter = new ResUsedCounter(app);
		// Counting one use of app.js before the update puts it ahead of common.css in getLocalRes.
		counter.updateUsedCount(JS);
		final ResourceUpdater first = ResourceUpdater.getInstance(app);
		first.updateRes(new ThreadPage(1));
		AppTestSupport.waitUntil(() -> first.getLocalRes().size() == 2);
		List<String[]> local = first.getLocalRes();
		// the more used resource comes first
		assertEquals(JS, local.get(0)[0]);
		// Each entry pairs the remote url at index 0 with the local file path at index 1.
		String cssFile = local.get(1)[1];
		assertTrue(cssFile.startsWith(app.getFilesDir().getAbsolutePath()));
		String css = read(cssFile);
		// The stored stylesheet is checked for absolute server urls in both the unquoted and the
		// quoted url() forms.
		assertTrue(css, css.contains("url(http://127.0.0.1:18765/res/img/bg.png)"));
		assertTrue(css, css.contains("url('http://127.0.0.1:18765/res/img/logo.png')"));
		// The version is kept as an HTTP date. BackendServer parses If-Modified-Since in that form
		// and answers 304 when its own modified time, compared in whole seconds, is not newer.
		assertEquals("Wed, 12 Dec 2012 00:00:00 GMT", new ResVersionMgr(app).getVersion(cssFile));

		// next start: the server answers 304 and the local copy stays
		FileWriter mark = new FileWriter(cssFile, true);
		// The appended marker would be lost if the second update downloaded the file again, so the
		// assert below depends on the 304.
		mark.write("/* local */");
		mark.close();
		// Called before getInstance so that the second update runs as a new launch would.
		first.destory();
		final ResourceUpdater again = ResourceUpdater.getInstance(app);
		again.updateRes(new ThreadPage(1));
		AppTestSupport.waitUntil(() -> again.getLocalRes().size() == 2);
		assertTrue(read(cssFile).endsWith("/* local */"));

		// Besides swapping the known remote url for the file url of its local copy, localize
		// counts one use of the css, which the last assert checks.
		String page = new ResourceNativer().localize("<link href=\"" + CSS + "\"><p>x</p>", app);
		assertEquals("<link href=\"file://" + cssFile + "\"><p>x</p>", page);
		assertEquals(1, counter.readUsedCount(CSS));
	}

	/** Lets urls with "login" through its filter. */
	static class LoginFilter extends UrlFilter {
		/**
		 * Passing null is enough here because filtrate is overridden and only sets the two
		 * inherited fields that getRedirectUrl reads.
		 */
		LoginFilter() {
			super(null);
		}

		@Override
		public boolean filtrate(String url) {
			loginFilted = url.contains("login");
			filtedUrl = url;
			return loginFilted;
		}
	}

	@Test
	public void redirectUrlIsDecodedWithTheNewSid() {
		UrlFilter filter = new LoginFilter();
		filter.filtrate("http://shop.example/item");
		// A url that is not a login url gives null. A login url with TPL_redirect_url or
		// redirectURL gives the decoded target carrying sid=s2, whether or not it had a sid
		// before. A login url with neither gives an empty string.
		assertNull(filter.getRedirectUrl("s2"));
		filter.filtrate("http://login.example/in?TPL_redirect_url=http%3A%2F%2Fshop.example%2Fitem%3Fsid%3Ds1&x=1");
		assertEquals("http://shop.example/item?sid=s2", filter.getRedirectUrl("s2"));
		filter.filtrate("http://login.example/in?redirectURL=http%3A%2F%2Fshop.example%2Fcart");
		assertEquals("http://shop.example/cart?sid=s2", filter.getRedirectUrl("s2"));
		filter.filtrate("http://login.example/in");
		assertEquals("", filter.getRedirectUrl("s2"));
	}

	@Test
	public void alertAndConfirmAnswerThePage() {
		Context app = RuntimeEnvironment.getApplication();
		SmpWebChromeClient client = new SmpWebChromeClient(app);
		final boolean[] answered = new boolean[1];
		// The callback records that the page got its answer. After each click the main looper is
		// idled so the dialog's listener has run before the assert.
		JsResult alert = new JsResult(r -> answered[0] = true);
		assertTrue(client.onJsAlert(null, "u", "hi", alert));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(answered[0] && alert.getResult());

		JsResult confirm = new JsResult(r -> { });
		assertTrue(client.onJsConfirm(null, "u", "sure?", confirm));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The negative button cancels the confirm result instead of confirming it.
		assertTrue(shadowOf(confirm).wasCancelled());
	}

	@Test
	public void htmlHelperGivesTheBytesOrNothing() {
		HtmlConnHelper helper = new HtmlConnHelper();
		// An empty array gives null, and any other input comes back as the same bytes.
		assertNull(helper.syncPaser(new byte[0]));
		assertArrayEquals("<p/>".getBytes(), (byte[]) helper.syncPaser("<p/>".getBytes()));
	}
}
