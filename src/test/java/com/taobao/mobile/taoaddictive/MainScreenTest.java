/*
 * Tests the map side of the main screen. It covers the POIs found at start, the parsing of a POI
 * answer, tapping a POI to load its detail and open its auctions, and searches started by a long
 * press or the scope button. mapView and poi are shared with MainScreenSearchTest, and press sends
 * touch events at a map point's pixel position. The tests wait on the overlay or on a POI's
 * fields, because searches and detail loads finish in the background.
 */
package com.taobao.mobile.taoaddictive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.taobao.mobile.taoaddictive.activity.MainActivity;
import com.taobao.mobile.taoaddictive.entity.AuctionsPoi;
import com.taobao.mobile.taoaddictive.entity.SearchParams;
import com.taobao.mobile.taoaddictive.entity.map.AuctionsPoiItem;
import com.taobao.mobile.taoaddictive.entity.map.AuctionsPoiOverlay;
import com.taobao.mobile.taoaddictive.view.AuctionsMapView;
import com.taobao.mobile.taoaddictive.webrpc.PoiQueryConnHelper;
import com.taobao.mobile.taoaddictive.webrpc.ResponseStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@After
	public void settle() throws Exception {
		AppTestSupport.finishBackgroundWork();
	}

	static AuctionsMapView mapView(MainActivity main) {
		return (AuctionsMapView) main.findViewById(R.id.auctions_map_view);
	}

	static AuctionsPoi poi(AuctionsPoiOverlay overlay, int i) {
		return ((AuctionsPoiItem) overlay.getItem(i)).getAuctionsPoi();
	}

	/** Presses the map at the point: a tap, or a long press when hold is set. */
	static void press(MapView map, GeoPoint p, boolean hold) throws Exception {
		// The projection maps the geo point to pixels for the current zoom and center; both events
		// land 4 pixels above that spot.
		Point px = map.getProjection().toPixels(p, null);
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px.x, px.y - 4, 0));
		if (hold) {
			// waitUntil moves the clock, so holding past 1000 ms between down and up makes a long
			// press.
			AppTestSupport.waitUntil(() -> SystemClock.uptimeMillis() - t > 1000);
		}
		long up = SystemClock.uptimeMillis();
		// The up event keeps down time t, so both events form one gesture.
		map.dispatchTouchEvent(MotionEvent.obtain(t, up, MotionEvent.ACTION_UP, px.x, px.y - 4, 0));
	}

	@Test
	public void startShowsThePoisAroundTheLocatedPointNearestFirst() throws Exception {
		AuctionsPoiOverlay overlay = mapView(AppTestSupport.startMain()).getCurrentAuctionsPoiOverlay();
		// three places within 400 m of the located point hold auctions
		assertEquals(3, overlay.size());
		AuctionsPoi nearest = poi(overlay, 0);
		assertEquals("3027950-12012350", nearest.getId());
	}

	@Test
	public void poiAnswerPutsTheNearestPlaceFirstAndTakesAnEmptyList() throws Exception {
		BackendServer.start();
		PoiQueryConnHelper helper = new PoiQueryConnHelper(RuntimeEnvironment.getApplication());
		SearchParams around = SearchParams.getNewInstance();
		// posx and posy are the query point in the same integer form as pos_x and pos_y in the
		// answer below.
		around.posx = 12012310;
		around.posy = 3027910;
		around.distance = SearchParams.DISTANCE_DEFAULT;
		helper.scan(around, null);
		// an answer that lists a farther place before the nearest
		String nearest = "{pos_x:12012350,pos_y:3027950,snippet:'near'}";
		// The body is given as GBK bytes with unquoted keys, and nearestPoi is repeated inside
		// poiList after a farther place.
		ResponseStatus status = helper.syncPaser(("{httpStatus:1,errorCode:'',content:{nearestPoi:" + nearest
				+ ",poiList:[{pos_x:12013321,pos_y:3026802,snippet:'far'}," + nearest + "]}}").getBytes("GBK"));
		assertEquals(ResponseStatus.STATUS_CORRECT, status.status);
		// The answer listed far first, yet the result starts with near, the entry named in
		// nearestPoi.
		assertEquals(Arrays.asList("near", "far"),
				helper.getPoiList().stream().map(p -> p.snippet).collect(Collectors.toList()));
		// an answer with no place is no data, not a network error
		status = helper.syncPaser(("{httpStatus:0,errorCode:'',content:{nearestPoi:" + nearest + ",poiList:[]}}").getBytes("GBK"));
		assertEquals(ResponseStatus.STATUS_NO_DATA, status.status);
	}

	@Test
	public void tappedPoiShowsItsDetailAndItsEnterShowsItsAuctions() throws Exception {
		MainActivity main = AppTestSupport.startMain();
		final AuctionsMapView map = mapView(main);
		AuctionsPoiOverlay overlay = map.getCurrentAuctionsPoiOverlay();
		int index = -1;
		// Looks up the place by id; if it is missing, index stays -1 and poi() fails.
		for (int i = 0; i < overlay.size(); i++) {
			if (poi(overlay, i).getId().equals("3028000-12012500")) {
				index = i;
			}
		}
		final int tapped = index;
		// At first the POI holds only summary data; isRich becomes true once the detail load from
		// the tap completes.
		assertTrue(!poi(overlay, tapped).isRich);
		press(map.getMapView(), overlay.getItem(tapped).getPoint(), false);
		AppTestSupport.waitUntil(() -> poi(map.getCurrentAuctionsPoiOverlay(), tapped).isRich);

		// The detail shows two auctions, one male and one female buyer, and an average age of 30.
		assertEquals("共2件宝贝", ((TextView) main.findViewById(R.id.poi_total_textview)).getText().toString());
		assertEquals("1", ((TextView) main.findViewById(R.id.total_male)).getText().toString());
		assertEquals("1", ((TextView) main.findViewById(R.id.total_female)).getText().toString());
		assertEquals("平均年龄：30", ((TextView) main.findViewById(R.id.poi_snippet_textview)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.auction_preview_panel).getVisibility());
		assertEquals(3, map.getAuctionsGallery().getAdapter().getCount());

		// Clicking the popup panel opens the list of this POI's auctions.
		main.findViewById(R.id.popup_panel).performClick();
		final View list = main.findViewById(R.id.auctions_list_view);
		final android.widget.ListView rows = (android.widget.ListView) main.findViewById(R.id.auctions_listview);
		AppTestSupport.waitUntil(() -> rows.getAdapter().getCount() > 0);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("商务休闲衬衫", ((com.taobao.mobile.taoaddictive.entity.Auction) rows.getAdapter().getItem(0)).title);
	}

	@Test
	public void longPressAndScopeButtonSearchTheVisibleAreaAroundThePoint() throws Exception {
		MainActivity main = AppTestSupport.startMain();
		final AuctionsMapView map = mapView(main);
		map.getMapController().setZoom(14);
		final AuctionsPoiOverlay first = map.getCurrentAuctionsPoiOverlay();
		GeoPoint sports = new GeoPoint(30268020, 120133210);
		// A long press searches around the pressed point, and that place comes first.
		press(map.getMapView(), sports, true);
		AppTestSupport.waitUntil(() -> map.getCurrentAuctionsPoiOverlay() != first);
		assertEquals("3026802-12013321", poi(map.getCurrentAuctionsPoiOverlay(), 0).getId());

		final AuctionsPoiOverlay second = map.getCurrentAuctionsPoiOverlay();
		// After the center moves, the scope button searches around the new center.
		map.getMapController().setCenter(new GeoPoint(30265880, 120123440));
		main.findViewById(R.id.search_scope_button).performClick();
		AppTestSupport.waitUntil(() -> map.getCurrentAuctionsPoiOverlay() != second);
		assertNotSame(second, map.getCurrentAuctionsPoiOverlay());
		assertEquals("3026588-12012344", poi(map.getCurrentAuctionsPoiOverlay(), 0).getId());
	}
}
