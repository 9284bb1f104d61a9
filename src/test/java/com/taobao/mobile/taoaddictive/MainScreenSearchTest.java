/*
 * Tests the main screen's search paths against the backend that AppTestSupport.startMain starts
 * for the fixed test location. The paths covered are the list and its paging, keyword search and
 * its kept suggestions, address suggestions, categories, the filter page result, relocation, the
 * detail page and list pictures. A test knows a search has finished when the map's overlay object
 * changes identity, or when the list adapter reaches a count. It then checks the POI ids and texts
 * the backend returns. The @After step drains background tasks and clears the location property,
 * so no state leaks into the next test.
 */
package com.taobao.mobile.taoaddictive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aliyun.map.location.AliLocationManager;
import com.taobao.mobile.taoaddictive.activity.FilterSetActivity;
import com.taobao.mobile.taoaddictive.activity.MainActivity;
import com.taobao.mobile.taoaddictive.activity.TreasureDetailActivity;
import com.taobao.mobile.taoaddictive.adapter.AbsAuctionsAdapter;
import com.taobao.mobile.taoaddictive.adapter.SearchSuggestionAdapter;
import com.taobao.mobile.taoaddictive.entity.Auction;
import com.taobao.mobile.taoaddictive.entity.AuctionsPoi;
import com.taobao.mobile.taoaddictive.entity.FilterParams;
import com.taobao.mobile.taoaddictive.entity.SearchParams;
import com.taobao.mobile.taoaddictive.entity.SearchSuggestion;
import com.taobao.mobile.taoaddictive.entity.map.AuctionsPoiOverlay;
import com.taobao.mobile.taoaddictive.service.SearchService;
import com.taobao.mobile.taoaddictive.util.Constants;
import com.taobao.mobile.taoaddictive.view.AuctionsMapView;
import com.taobao.mobile.taoaddictive.view.widget.AsyncScrollLoader;
import com.taobao.mobile.taoaddictive.webrpc.CategoryConnHelper;
import com.taobao.mobile.taoaddictive.webrpc.ResponseStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainScreenSearchTest {
	@After
	public void reset() throws Exception {
		AppTestSupport.finishBackgroundWork();
		// Some tests set this property to choose the next located point; clearing it keeps that
		// point from reaching later tests.
		System.clearProperty(AliLocationManager.PROPERTY);
	}

	static ListView rows(MainActivity main) {
		return (ListView) main.findViewById(R.id.auctions_listview);
	}

	/**
	 * The comparison is by reference, so any newly built overlay counts; the caller must read old
	 * before it triggers the search.
	 */
	static AuctionsPoiOverlay waitForNewOverlay(MainActivity main, final AuctionsPoiOverlay old) throws Exception {
		final AuctionsMapView map = MainScreenTest.mapView(main);
		AppTestSupport.waitUntil(() -> map.getCurrentAuctionsPoiOverlay() != old);
		return map.getCurrentAuctionsPoiOverlay();
	}

	/**
	 * The switch button shows the list; rows load in the background, so the method waits for at
	 * least one.
	 */
	static ListView showList(MainActivity main) throws Exception {
		main.findViewById(R.id.switch_view_button).performClick();
		final ListView rows = rows(main);
		AppTestSupport.waitUntil(() -> rows.getAdapter().getCount() > 0);
		return rows;
	}

	/**
	 * Opens the search-mode popup from the filter spinner and clicks the given button in the
	 * latest popup window; the button must live in that popup's content view.
	 */
	static void pickSearchMode(MainActivity main, int button) {
		main.findViewById(R.id.filter_spinner).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(button).performClick();
	}

	@Test
	public void listShowsAuctionsLoadsTheNextPageAndBackReturnsToTheMap() throws Exception {
		// a user's finger puts the screen in touch mode, where the list keeps no selected row
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		MainActivity main = AppTestSupport.startMain();
		final ListView rows = showList(main);
		// 20 auctions and the load row
		assertEquals(21, rows.getAdapter().getCount());
		// With a null convertView, getView inflates a new row, so the row's texts can be read
		// without a layout pass.
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("碎花雪纺连衣裙", ((TextView) row.findViewById(R.id.treasure_name_textview)).getText().toString());
		assertEquals("￥ 129.0", ((TextView) row.findViewById(R.id.treasure_price_textview)).getText().toString());
		TextView distance = (TextView) row.findViewById(R.id.treasure_distance_textview);
		assertEquals("0.06公里", distance.getText().toString());
		// Index 0 of getCompoundDrawables is the left drawable, the distance icon.
		assertTrue(distance.getCompoundDrawables()[0] != null);

		// an appended page keeps the scroll position, a replaced list shows its first row
		rows.setSelection(10);
		// Clicking position 20, the load row, fetches the next page: 21 rows become 28, which is
		// 27 auctions plus an end row, so the page added 7.
		rows.performItemClick(null, 20, 0);
		AppTestSupport.waitUntil(() -> rows.getAdapter().getCount() == 28);
		assertEquals(AbsAuctionsAdapterRows.END, ((Auction) rows.getAdapter().getItem(27)).last);
		// The selection set to 10 before the load survives the append.
		assertEquals(10, rows.getFirstVisiblePosition());
		// Moves away from row 0, so the later check for 0 shows that the replaced list reset the
		// position.
		rows.setSelection(17);

		main.onBackPressed();
		assertEquals(View.VISIBLE, main.findViewById(R.id.auctions_map_view).getVisibility());
		// The list is hidden as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.auctions_list_view).getVisibility());
		showList(main);
		// Showing the list again reloads the first page, 21 rows, in place of the 28.
		AppTestSupport.waitUntil(() -> rows.getAdapter().getCount() == 21);
		assertEquals(0, rows.getFirstVisiblePosition());
	}

	/** Row kinds of the auctions adapters. */
	static class AbsAuctionsAdapterRows {
		/**
		 * Auction.last holds this marker on the end row that replaces the load row.
		 */
		static final int END = com.taobao.mobile.taoaddictive.adapter.AbsAuctionsAdapter.POS_END;
	}

	@Test
	public void goodsKeywordSearchesIsKeptAndSuggested() throws Exception {
		MainActivity main = AppTestSupport.startMain();
		AuctionsPoiOverlay before = MainScreenTest.mapView(main).getCurrentAuctionsPoiOverlay();
		pickSearchMode(main, R.id.button_auc);
		final AutoCompleteTextView input = (AutoCompleteTextView) main.findViewById(R.id.filter_input_textview);
		input.setText("连衣裙");
		// IME_ACTION_SEARCH acts as the search key on the keyboard.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AuctionsPoiOverlay found = waitForNewOverlay(main, before);
		// only the nearest place sold a dress in sight
		assertEquals(1, found.size());
		assertEquals("3027950-12012350", MainScreenTest.poi(found, 0).getId());

		// typing again in the field suggests the kept keyword
		input.clearFocus();
		input.requestFocus();
		input.setText("连");
		// Suggestions load in the background, so the wait needs the adapter to exist and to hold a
		// row.
		AppTestSupport.waitUntil(() -> input.getAdapter() != null && input.getAdapter().getCount() > 0);
		assertEquals("连衣裙", ((SearchSuggestion) input.getAdapter().getItem(0)).title);
	}

	@Test
	public void addressSuggestionSearches300mAroundThePlaceAtZoom17() throws Exception {
		MainActivity main = AppTestSupport.startMain();
		AuctionsMapView map = MainScreenTest.mapView(main);
		AuctionsPoiOverlay before = map.getCurrentAuctionsPoiOverlay();
		// Zoom starts at 14, so the check below shows that picking the address sets it to 17.
		map.getMapController().setZoom(14);
		final AutoCompleteTextView input = (AutoCompleteTextView) main.findViewById(R.id.filter_input_textview);
		input.requestFocus();
		input.setText("文一");
		AppTestSupport.waitUntil(() -> input.getAdapter() != null && input.getAdapter().getCount() > 0);
		SearchSuggestionAdapter suggestions = (SearchSuggestionAdapter) input.getAdapter();
		// In extraMode each row carries the address in extra as well as the title.
		assertTrue(suggestions.extraMode);
		assertEquals("文一路公寓", suggestions.getItem(0).title);
		assertEquals("杭州市西湖区文一路115号", suggestions.getItem(0).extra);

		// Calls the item listener directly with position 0, as if the first suggestion were
		// tapped.
		input.getOnItemClickListener().onItemClick(null, null, 0, 0);
		AuctionsPoiOverlay found = waitForNewOverlay(main, before);
		assertEquals(17, map.getMapView().getZoomLevel());
		assertEquals("3028150-12012000", MainScreenTest.poi(found, 0).getId());
	}

	@Test
	public void blankKeywordOnlyShowsTheHint() throws Exception {
		MainActivity main = AppTestSupport.startMain();
		AutoCompleteTextView input = (AutoCompleteTextView) main.findViewById(R.id.filter_input_textview);
		// A text of spaces gets the search hint toast.
		input.setText("   ");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(main.getString(R.string.search_hint), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pickedCategoriesAreSearchedSavedAndRestored() throws Exception {
		MainActivity main = AppTestSupport.startMain();
		AuctionsPoiOverlay before = MainScreenTest.mapView(main).getCurrentAuctionsPoiOverlay();
		// The level-0 button opens the category popup; each pick starts a search, so before moves
		// on after the first pick.
		main.findViewById(R.id.button_cat_leve_0).performClick();
		pickCategory(1);
		before = waitForNewOverlay(main, before);
		main.findViewById(R.id.button_cat_leve_1).performClick();
		pickCategory(1);
		AuctionsPoiOverlay found = waitForNewOverlay(main, before);
		assertEquals(1, found.size());
		// The picked level-1 category id is saved in shared preferences under the main category
		// key.
		assertEquals("162104", main.getSharedPreferenceHelper().getString(Constants.SP_KEY_MAIN_CATE_ID, ""));

		// A second main screen reads the same preferences and restores both button labels and the
		// category search.
		MainActivity again = AppTestSupport.startMain();
		assertEquals("女装", ((TextView) again.findViewById(R.id.button_cat_leve_0)).getText().toString());
		assertEquals("连衣裙", ((TextView) again.findViewById(R.id.button_cat_leve_1)).getText().toString());
		// only the nearest place sells dresses within 400 m
		assertEquals(1, MainScreenTest.mapView(again).getCurrentAuctionsPoiOverlay().size());

		// the children of the id asked for
		assertEquals("衬衫", new CategoryConnHelper(again).getCategorysById("30", 0).get(0).name);
	}

	/** Waits for the category popup's list and picks the row (row 0 is "all"). */
	static void pickCategory(int row) throws Exception {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		final ListView list = (ListView) popup.getContentView().findViewById(R.id.categorys_listview);
		// Categories load in the background, so the method waits until the list has more than row
		// entries.
		AppTestSupport.waitUntil(() -> list.getAdapter().getCount() > row);
		list.performItemClick(null, row, row);
	}

	@Test
	public void filterChoiceReachesTheSearchAndTheFilterIcon() throws Exception {
		MainActivity main = AppTestSupport.startMain();
		AuctionsPoiOverlay before = MainScreenTest.mapView(main).getCurrentAuctionsPoiOverlay();
		main.findViewById(R.id.filter_detail_button).performClick();
		// The filter button starts FilterSetActivity for a result; the test feeds that result back
		// instead of running the page.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(FilterSetActivity.class.getName(), request.getComponent().getClassName());
		FilterParams over40 = FilterParams.obtain();
		over40.minAge = 40;
		shadowOf(main).receiveResult(request, 0, new Intent().putExtras(over40.toBundle()));
		AuctionsPoiOverlay found = waitForNewOverlay(main, before);
		// one buyer in sight is over 40
		assertEquals(1, found.size());
		assertEquals("3027800-12012150", MainScreenTest.poi(found, 0).getId());
		ImageButton icon = (ImageButton) main.findViewById(R.id.filter_detail_button);
		// After a filter is applied, the icon is created from the enabled filter drawable.
		assertEquals(R.drawable.ic_top_filter_enable, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// a repeated search takes the filter it is given
		final List<List<AuctionsPoi>> got = new ArrayList<List<AuctionsPoi>>();
		// A separate SearchService whose callback records each POI list it gets; detail results
		// are ignored.
		SearchService service = new SearchService(main, new SearchService.PoisResultUpdateCallback() {
			public void onPoiListResult(ResponseStatus status, List<AuctionsPoi> poiList) {
				got.add(poiList);
			}

			public void onPoiDetailResult(ResponseStatus status, AuctionsPoi poi) {
			}
		}, null);
		// A search around the startup location at the default distance with an empty filter finds
		// the three places.
		SearchParams around = SearchParams.getNewInstance(main.getIntent().<Location>getParcelableExtra(Constants.MAPPING_KEY_LOCATION));
		around.distance = SearchParams.DISTANCE_DEFAULT;
		service.doSearch(around, FilterParams.obtain());
		AppTestSupport.waitUntil(() -> got.size() == 1);
		assertEquals(3, got.get(0).size());
		// With the over-40 filter, the same area drops from 3 places to 1.
		service.doSearch(over40);
		AppTestSupport.waitUntil(() -> got.size() == 2);
		assertEquals(1, got.get(1).size());
	}

	@Test
	public void relocationButtonsLocateAgainAndSearchAroundTheNewPoint() throws Exception {
		MainActivity main = AppTestSupport.startMain();
		AuctionsPoiOverlay before = MainScreenTest.mapView(main).getCurrentAuctionsPoiOverlay();
		// The relocation button locates at this point; the first POI's id carries the same digits.
		System.setProperty(AliLocationManager.PROPERTY, "30.26802,120.13321");
		main.findViewById(R.id.map_relocation_button).performClick();
		AuctionsPoiOverlay found = waitForNewOverlay(main, before);
		assertEquals("3026802-12013321", MainScreenTest.poi(found, 0).getId());

		final ListView rows = showList(main);
		System.setProperty(AliLocationManager.PROPERTY, "30.26588,120.12344");
		main.findViewById(R.id.list_relocation_button).performClick();
		// The list stays non-empty throughout, so the wait checks the new first title, not a
		// count.
		AppTestSupport.waitUntil(() -> "条纹T恤".equals(((Auction) rows.getAdapter().getItem(0)).title));
		String place = ((TextView) main.findViewById(R.id.location_textview)).getText().toString();
		// place is passed as the message, so a failure shows the actual text.
		assertTrue(place, place.contains("浙江大学玉泉校区"));
	}

	@Test
	public void tappedAuctionOpensItsPageWithTheCardParameters() throws Exception {
		MainActivity main = AppTestSupport.startMain();
		ListView rows = showList(main);
		rows.performItemClick(null, 0, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(TreasureDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail page is built from the intent the row tap started.
		TreasureDetailActivity page = Robolectric.buildActivity(TreasureDetailActivity.class, detail).setup().get();
		android.webkit.WebView web = (android.webkit.WebView) page.findViewById(R.id.h5_webview);
		// The URL carries the item id and the ttid parameter, with '@' percent-encoded as %40.
		assertEquals("http://a.m.taobao.com/i1001.htm?ttid=212200%40taoAddictive_android_1.0.1",
				shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void listPicturesLoadFromTheImageUrl() throws Exception {
		MainActivity main = AppTestSupport.startMain();
		final ListView rows = showList(main);
		// the served picture is 64 pixels wide, the loading one 129
		AppTestSupport.waitUntil(() -> imageWidth(rows) == 64);

		// the picture loader tells a scroll listener of its own on the UI thread
		AsyncScrollLoader<?> loader = (AsyncScrollLoader<?>) ((AbsAuctionsAdapter) rows.getAdapter()).getAsyncOnScrollListener(rows);
		final List<Thread> told = new CopyOnWriteArrayList<Thread>();
		loader.setExtraOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int state) {
				told.add(Thread.currentThread());
			}

			public void onScroll(AbsListView view, int first, int visible, int total) {
			}
		});
		// Calls the loader's onScroll directly; the check below is on the first thread that was
		// told.
		loader.onScroll(rows, 0, 5, rows.getAdapter().getCount());
		AppTestSupport.waitUntil(() -> !told.isEmpty());
		assertSame(Looper.getMainLooper().getThread(), told.get(0));
	}

	/** Width of the picture the first visible row shows, 0 before it has one. */
	static int imageWidth(ListView rows) {
		// Before layout there is no child row, so 0 keeps the caller's waitUntil polling.
		if (rows.getChildCount() == 0) {
			return 0;
		}
		ImageView image = (ImageView) rows.getChildAt(0).findViewById(R.id.treasure_image_small);
		// A drawable that is missing or not a BitmapDrawable also counts as 0.
		return image.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
	}
}
