/*
 * Runs app-level flows through Robolectric activities against the local backend. These are
 * switching city, posting feedback, the limit-data setting, update checks, leaving from the map,
 * first-run tips, losing the network, the APN proxy, and launching without a location fix. Helpers
 * count loader threads, redraw the screen to read one pixel, set the connectivity state, and
 * supply an APN table through ApnProvider. reset runs after every test and puts back the globals
 * the tests change. Many steps rely on helpers from AppTestSupport, MainScreenTest,
 * MainScreenSearchTest and MenuPagesTest.
 */
package com.taobao.mobile.taoaddictive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.koubei.Build;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;

import backend.BackendServer;

import com.amap.mapapi.core.GeoPoint;
import com.taobao.mobile.taoaddictive.activity.AboutActivity;
import com.taobao.mobile.taoaddictive.activity.FeedbackActivity;
import com.taobao.mobile.taoaddictive.activity.MainActivity;
import com.taobao.mobile.taoaddictive.activity.PreferenceConfigActivity;
import com.taobao.mobile.taoaddictive.activity.SwitchCityActivity;
import com.taobao.mobile.taoaddictive.activity.WelcomeActivity;
import com.taobao.mobile.taoaddictive.db.DatabaseHelper;
import com.taobao.mobile.taoaddictive.entity.map.AuctionsPoiOverlay;
import com.taobao.mobile.taoaddictive.util.Constants;
import com.taobao.mobile.taoaddictive.util.NetworkUtil;
import com.taobao.mobile.taoaddictive.util.SharedPreferenceHelper;
import com.taobao.mobile.taoaddictive.view.AuctionsMapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
	@After
	public void reset() throws Exception {
		// Background work is finished first so that none of it is still running when the client
		// version, limitData and the proxy properties are put back.
		AppTestSupport.finishBackgroundWork();
		Build.CLIENT_VERSION = "1.0";
		Constants.limitData = false;
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** The suggestion and picture loaders' threads alive now. */
	static long loaderThreads() {
		// Counts live threads by name only. The switch-city test compares this against the count
		// taken at its start, so threads left by earlier tests do not fail it.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("LoadHandler") || t.getName().equals("loadThread")).count();
	}

	@Test
	public void switchCitySuggestsByPrefixAndMovesTheMapToThePick() throws Exception {
		long loaders = loaderThreads();
		DatabaseHelper.init(RuntimeEnvironment.getApplication());
		MainActivity main = AppTestSupport.startMain();
		AuctionsMapView map = MainScreenTest.mapView(main);
		AuctionsPoiOverlay before = map.getCurrentAuctionsPoiOverlay();
		map.getMapController().setZoom(13);
		shadowOf(main).clickMenuItem(R.id.menu_switch_city);
		// The menu starts SwitchCityActivity for a result. That same intent builds the page and
		// later carries the result back to main.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;

		ActivityController<SwitchCityActivity> c = Robolectric.buildActivity(SwitchCityActivity.class, request).setup();
		SwitchCityActivity page = c.get();
		final AutoCompleteTextView input = (AutoCompleteTextView) page.findViewById(R.id.filter_input_edittext);
		input.setText("hang");
		// The suggestion adapter is set after a background load, so the test waits for it before
		// reading the first suggestion.
		AppTestSupport.waitUntil(() -> input.getAdapter() != null);
		assertEquals("杭州", input.getAdapter().getItem(0).toString());
		// Clicking item 0 sets the page's result intent, whose latitude extra must be 30274100.
		input.getOnItemClickListener().onItemClick(null, null, 0, 0);
		Intent picked = shadowOf(page).getResultIntent();
		assertEquals(30274100, picked.getIntExtra(Constants.MAPPING_KEY_LATI, 0));

		// Delivering the result to main centres the map on (30274100, 120155100), the picked
		// latitude with its longitude. A new overlay is then searched, and its first poi must have
		// the given id.
		shadowOf(main).receiveResult(request, 0, picked);
		AuctionsPoiOverlay found = MainScreenSearchTest.waitForNewOverlay(main, before);
		assertEquals(new GeoPoint(30274100, 120155100), map.getMapView().getMapCenter());
		assertEquals("3027180-12016490", MainScreenTest.poi(found, 0).getId());

		// the closed pages end their loaders' threads
		c.pause().stop().destroy();
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(main);
		AppTestSupport.waitUntil(() -> loaderThreads() <= loaders);
	}

	@Test
	public void feedbackIsPostedSignedAndKeptOrItsFailureTold() throws Exception {
		BackendServer backend = BackendServer.start();
		ActivityController<FeedbackActivity> c = Robolectric.buildActivity(FeedbackActivity.class).setup();
		final FeedbackActivity page = c.get();
		((EditText) page.findViewById(R.id.feedback_content)).setText("地图很好用");
		// A successful post finishes the page with the success toast. The last form the backend
		// received must carry the typed text in its feedback field.
		page.findViewById(R.id.confirm_button).performClick();
		AppTestSupport.waitUntil(() -> page.isFinishing());
		assertEquals(page.getString(R.string.message_feedback_success), ShadowToast.getTextOfLatestToast());
		List<Map<String, String>> kept = backend.received();
		assertEquals("地图很好用", kept.get(kept.size() - 1).get("feedback"));

		// Pointing feedbackUrl at port 9 on localhost makes the post fail: the failure toast is
		// shown and the page stays open.
		Constants.feedbackUrl = "http://127.0.0.1:9/feedback";
		final FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) again.findViewById(R.id.feedback_content)).setText("再试一次");
		again.findViewById(R.id.confirm_button).performClick();
		AppTestSupport.waitUntil(() -> again.getString(R.string.message_feedback_failure)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!again.isFinishing());
	}

	@Test
	public void limitDataSwitchIsSavedReadBackAndTurnsPicturesOff() throws Exception {
		MainActivity main = AppTestSupport.startMain();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<PreferenceConfigActivity> c = Robolectric.buildActivity(PreferenceConfigActivity.class, request).setup();
		ListView prefs = c.get().getListView();
		// Clicking row 0 of the settings list turns limit data on. After pause, both
		// Constants.limitData and the saved preference must be true.
		prefs.performItemClick(prefs.getAdapter().getView(0, null, prefs), 0, 0);
		c.pause();
		assertTrue(Constants.limitData);
		assertTrue(SharedPreferenceHelper.getInstance(main).getBoolean(main.getString(R.string.config_key_limit_data), false));

		// Back on main with the setting on, the list rows are expected to show pictures 48 wide.
		shadowOf(main).receiveResult(request, 0, null);
		final ListView rows = MainScreenSearchTest.showList(main);
		AppTestSupport.waitUntil(() -> MainScreenSearchTest.imageWidth(rows) > 0);
		assertEquals(48, MainScreenSearchTest.imageWidth(rows));
	}

	@Test
	public void updateCheckShowsTheNewerChangesOrTellsUpToDate() throws Exception {
		BackendServer.start();
		// At client version 1.0 the about page's check finds a newer version and shows a dialog
		// listing its changes. At 1.1 the page instead shows the up-to-date toast.
		Robolectric.buildActivity(AboutActivity.class).setup();
		AppTestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1.1: 新增切换城市; 列表显示买家性别", shadowOf(dialog).getMessage().toString());

		Build.CLIENT_VERSION = "1.1";
		final AboutActivity page = Robolectric.buildActivity(AboutActivity.class).setup().get();
		AppTestSupport.waitUntil(() -> page.getString(R.string.message_upgrade_vaild)
				.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void confirmedBackOnTheMapClosesMainAndTheLauncher() throws Exception {
		// The aliloc.location property is set only around the build of WelcomeActivity and cleared
		// straight after.
		System.setProperty("aliloc.location", AppTestSupport.TEST_LOCATION);
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		System.clearProperty("aliloc.location");
		final Intent[] next = new Intent[1];
		// peek leaves the started intent in place; it is used both to build main and to send
		// main's result back to welcome.
		AppTestSupport.waitUntil(() -> (next[0] = shadowOf(welcome).peekNextStartedActivity()) != null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		main.onBackPressed();
		// Confirming the exit dialog must finish main with result R.id.main_exit, and passing that
		// result to welcome finishes it too.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitUntil(() -> main.isFinishing());
		assertEquals(R.id.main_exit, shadowOf(main).getResultCode());
		shadowOf(welcome).receiveResult(next[0], R.id.main_exit, null);
		assertTrue(welcome.isFinishing());
	}

	/** The colour the screen shows at the middle of the view, drawn once more. */
	static int drawnColourAt(View view) {
		// Draws the whole root view into a new bitmap the size of the screen, then reads the pixel
		// at the centre of the view's visible rectangle.
		View screen = view.getRootView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		Rect r = new Rect();
		view.getGlobalVisibleRect(r);
		return shot.getPixel(r.centerX(), r.centerY());
	}

	/** Real drawing runs in a sandbox of its own, which starts no second backend. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void tipsMaskLeavesTheHighlightedButtonUncoveredFromItsFirstDrawing() throws Exception {
		View button = MenuPagesTest.startMain().findViewById(R.id.switch_view_button);
		// The first drawing must give the same colour at the button as the drawing after it, so
		// the mask already leaves the button uncovered on the first pass.
		assertEquals(drawnColourAt(button), drawnColourAt(button));
	}

	@Test
	public void tipsShowOnceOnTheMapAndOnTheList() throws Exception {
		MainActivity first = AppTestSupport.startMain();
		View tips = first.findViewById(R.id.tips_container);
		// Tips show on the map; after they are hidden, switching to the list shows them again for
		// the list.
		assertEquals(View.VISIBLE, tips.getVisibility());
		tips.setVisibility(View.GONE);
		MainScreenSearchTest.showList(first);
		assertEquals(View.VISIBLE, tips.getVisibility());

		// a new start reads the saved flags
		Constants.tipMainShowed = false;
		Constants.tipListShowed = false;
		Constants.initStatus(first);
		MainActivity again = AppTestSupport.startMain();
		MainScreenSearchTest.showList(again);
		assertEquals(View.GONE, again.findViewById(R.id.tips_container).getVisibility());
	}

	static void setNetwork(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connected makes a mobile NetworkInfo the active network; disconnected leaves no active
		// network. Wi-Fi is always reported as disconnected.
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detail = connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED;
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_MOBILE, 0, true, state);
		shadowOf(cm).setActiveNetworkInfo(connected ? mobile : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI,
						0, true, NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void lostNetworkIsToldAndStopsASearch() throws Exception {
		MainActivity main = AppTestSupport.startMain();
		AuctionsPoiOverlay before = MainScreenTest.mapView(main).getCurrentAuctionsPoiOverlay();
		NetworkUtil.regConnectivityReceiver(main);
		setNetwork(false);
		// a device without a mobile radio
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// The connectivity broadcast reaches the receiver registered on main, which must show the
		// disconnect toast.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTestSupport.waitUntil(() -> main.getString(R.string.message_disconnect_network)
				.equals(ShadowToast.getTextOfLatestToast()));

		// A search tried while offline shows the retry toast. Once background work is finished,
		// the map's overlay must still be the one from before.
		main.findViewById(R.id.search_scope_button).performClick();
		assertEquals(main.getString(R.string.message_disconnect_network_retry), ShadowToast.getTextOfLatestToast());
		AppTestSupport.finishBackgroundWork();
		assertEquals(before, MainScreenTest.mapView(main).getCurrentAuctionsPoiOverlay());
	}

	/** The APN table, with the operator's proxy. */
	public static class ApnProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { "proxy", "port" });
			c.addRow(new Object[] { "127.0.0.1", "3128" });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void connectionChangeSetsTheProxyOfTheApn() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The provider is registered under the authority telephony. After a connectivity
		// broadcast, the receiver is expected to copy the row into http.proxyHost and
		// http.proxyPort, which reset clears.
		Robolectric.setupContentProvider(ApnProvider.class, "telephony");
		NetworkUtil.regConnectivityReceiver(app);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTestSupport.waitUntil(() -> System.getProperty("http.proxyHost") != null);
		assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
		assertEquals("3128", System.getProperty("http.proxyPort"));
		// Unregistering keeps this receiver from handling connectivity broadcasts in later tests.
		NetworkUtil.unRegConnectivityReceiver(app);
	}

	@Test
	public void launchWithoutAFixOpensMainOnTheDefaultCentre() throws Exception {
		BackendServer.start();
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent from the queue as it returns it.
		AppTestSupport.waitUntil(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
		// Without a fix, welcome shows the locating-failed toast and starts main with no location
		// extra. Main then centres on the default point checked below.
		assertEquals(welcome.getString(R.string.locating_failed), ShadowToast.getTextOfLatestToast());
		assertNull(next[0].getParcelableExtra(Constants.MAPPING_KEY_LOCATION));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		assertEquals(new GeoPoint(30279116, 120123127), MainScreenTest.mapView(main).getMapView().getMapCenter());
	}
}
