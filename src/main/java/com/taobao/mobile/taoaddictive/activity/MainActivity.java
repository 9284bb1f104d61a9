/*
 * Runs the app's main search screen, where a map view and a list view of auctions share one
 * SearchParams object (mSearchParams) and one FilterParams. User actions such as keyword entry,
 * suggestion picks, category picks, map long-presses, relocation, filter results and view switches
 * each adjust center, distance, mode, keyword or category on those params before handing them to
 * SearchService.doSearch. Results come back through poiResultCallback, which fills the map
 * markers, and listResultCallback, which fills the list rows. The service's onPreSearch and
 * onPostSearch hooks show and dismiss a shared progress dialog and refresh the search-box icon.
 * initData reads views and searchModeMenu that initViews sets up, so it relies on running after
 * it. mViewMode and isDataChangedInList decide whether going back from the list to the map starts
 * a fresh search.
 */
package com.taobao.mobile.taoaddictive.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.aliyun.map.location.AliLocation;
import com.aliyun.map.location.GeoTool;
import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.activity.abs.BaseActivity;
import com.taobao.mobile.taoaddictive.activity.abs.BaseMapActivity;
import com.taobao.mobile.taoaddictive.adapter.AbsAuctionsAdapter;
import com.taobao.mobile.taoaddictive.adapter.SearchSuggestionAdapter;
import com.taobao.mobile.taoaddictive.entity.Auction;
import com.taobao.mobile.taoaddictive.entity.AuctionsPoi;
import com.taobao.mobile.taoaddictive.entity.Category;
import com.taobao.mobile.taoaddictive.entity.FilterParams;
import com.taobao.mobile.taoaddictive.entity.SearchParams;
import com.taobao.mobile.taoaddictive.entity.SearchSuggestion;
import com.taobao.mobile.taoaddictive.entity.map.AuctionsPoiItem;
import com.taobao.mobile.taoaddictive.entity.map.AuctionsPoiOverlay;
import com.taobao.mobile.taoaddictive.entity.map.AuctionsPoiOverlay.OnPoiPopupClickListener;
import com.taobao.mobile.taoaddictive.service.CategoryService;
import com.taobao.mobile.taoaddictive.service.LocationService;
import com.taobao.mobile.taoaddictive.service.LocationService.ILocatedCallback;
import com.taobao.mobile.taoaddictive.service.SearchService;
import com.taobao.mobile.taoaddictive.service.SearchService.ListResultUpdateCallback;
import com.taobao.mobile.taoaddictive.service.SearchService.PoisResultUpdateCallback;
import com.taobao.mobile.taoaddictive.service.SearchSuggestionService;
import com.taobao.mobile.taoaddictive.util.Constants;
import com.taobao.mobile.taoaddictive.util.ImmUtils;
import com.taobao.mobile.taoaddictive.util.Log;
import com.taobao.mobile.taoaddictive.util.NetworkUtil;
import com.taobao.mobile.taoaddictive.util.StringUtils;
import com.taobao.mobile.taoaddictive.view.AuctionsListView;
import com.taobao.mobile.taoaddictive.view.AuctionsMapView;
import com.taobao.mobile.taoaddictive.view.AuctionsMapView.OnMapActionListener;
import com.taobao.mobile.taoaddictive.view.RelocationCallback;
import com.taobao.mobile.taoaddictive.view.TipsContainer;
import com.taobao.mobile.taoaddictive.view.widget.AlertDialogUtils;
import com.taobao.mobile.taoaddictive.view.widget.AsyncSuggestionLoader;
import com.taobao.mobile.taoaddictive.view.widget.NavigatorView;
import com.taobao.mobile.taoaddictive.view.widget.NavigatorView.OnPopupListClickListener;
import com.taobao.mobile.taoaddictive.view.widget.NavigatorView.OnPopupListShowCallback;
import com.taobao.mobile.taoaddictive.view.widget.PopupListView;
import com.taobao.mobile.taoaddictive.view.widget.PopupSearchModeMenu;
import com.taobao.mobile.taoaddictive.webrpc.ResponseStatus;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseMapActivity {
	final boolean SHOW_TIPS_FIRST_ONLY = true;

	private final String TAG = "MainActivity";

	/**
	 * Request code for FilterSetActivity; onActivityResult matches it to adopt the returned
	 * filters and search again.
	 */
	final int ACTIVITY_REQUEST_CODE_FILTER = 1;
	/**
	 * Set to false when a POI is opened from the map and back to true after a relocation; doSearch
	 * in list mode keeps the POI-detail distance only while it is false.
	 */
	private boolean isSearchAround = true;// 搜索的时候是否是在定位点附近
	/**
	 * Pixel distance the search panel slides by. animateHideSearchPanel computes it and
	 * animateShowSearchPanel reuses it, so a show before any hide slides by zero.
	 */
	private int filterAnimateOffsetY;
	/**
	 * Cleared when switchViewMode returns to the map and searches; set again by keyword, category
	 * and filter changes made while the list is shown.
	 */
	private boolean isDataChangedInList = true;// 默认在地图模式下,无论是否在列表复原后都需要重搜

	/**
	 * mViewMode switches between these two values only inside switchViewMode, and MODE_MAP is the
	 * starting state.
	 */
	private final int MODE_MAP = 0;
	private final int MODE_LIST = 1;
	private int mViewMode = MODE_MAP;

	private AuctionsMapView aucMapView;
	private AuctionsListView aucListView;
	private View filterPanel;
	private View searchFilterPanel;
	private ImageButton viewSwitchButton;
	private View showSearchFilterButton;
	private ImageButton filtersButton;
	/**
	 * Relocate button pressed last; the located handler branches on its id, so it must be set
	 * before a location result arrives.
	 */
	private View locationRequestView;

	private ProgressDialog progressDlg;
	private NavigatorView<Category> catNaviView;
	private CategoryService catService;
	private PopupSearchModeMenu searchModeMenu;
	private TextView searchModeSwitch;
	private AutoCompleteTextView searchKeyword;
	private ImageView searchClearImage;
	private TipsContainer tipsContainer;
	/**
	 * Made visible while the keyword box has focus and hidden on blur; it also shares
	 * mainOnClickListener.
	 */
	private View focusAnchor;

	/**
	 * Null until FilterSetActivity returns a completed result; it is passed as-is to the search
	 * calls, null included.
	 */
	private FilterParams mFilterParams;
	/**
	 * Created in initData from the start point. Nearly every handler mutates it (center, distance,
	 * mode, keyword, category, paging) and then passes it to searchService.doSearch.
	 */
	private SearchParams mSearchParams;

	private Location mLocation;
	/**
	 * Current center in microdegrees (degrees times 1E6); set in initData and replaced after a
	 * successful relocation.
	 */
	private GeoPoint mGeoPoint;

	private Intent inputIntent;

	private SearchSuggestionService sugService;
	/**
	 * Built on the first non-empty suggestion list and reused after that through setData.
	 */
	private SearchSuggestionAdapter suggAdapter;

	/**
	 * One click listener shared by the search panel buttons; it dispatches on the clicked view's
	 * id.
	 */
	private OnClickListener mainOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.show_filter_panel_button:
				TBS.Page.ctrlClicked(CT.Button, "slide_show_filter_panel");
				animateShowSearchPanel();
				break;
			case R.id.filter_detail_button:
				TBS.Page.ctrlClicked(CT.Button, "set_filter_detail");
				// The current filter state is bundled so FilterSetActivity opens showing it; the
				// result comes back to onActivityResult under ACTIVITY_REQUEST_CODE_FILTER.
				Intent intent = new Intent();
				// 传递filter的状态到filter界面
				if (mFilterParams != null) {
					intent.putExtras(mFilterParams.toBundle());
				}
				intent.setClass(MainActivity.this, FilterSetActivity.class);
				startActivityForResult(intent, ACTIVITY_REQUEST_CODE_FILTER);
				break;
			case R.id.switch_view_button:
				TBS.Page.ctrlClicked(CT.Button, "switch_view_mode");
				switchViewMode();
				break;
			case R.id.filter_spinner:
				TBS.Page.ctrlClicked(CT.Button, "popup_search_by_menu");
				// The menu reports the chosen mode when it closes, through
				// searchModeChangedListener.
				searchModeMenu.showAsDropDown(searchModeSwitch);
				break;
			case R.id.filter_input_textview:
				Log.d(TAG, "search sugg >> input click");
				break;
			// Has three outcomes. If the box is blank and no keyword is active, a single space is
			// put in the box and the keyboard is opened. If text is typed but no keyword is
			// active, the box is cleared and suggestions are stopped. Otherwise an active keyword
			// exists, so it is dropped and the search runs again without it.
			case R.id.filter_input_clear:
				if (NetworkUtil.checkNetworkAndToast(getContext())) {
					TBS.Page.ctrlClicked(CT.Button, "clear_search_input");
					String keyword = searchKeyword.getText().toString();
					if (TextUtils.isEmpty(StringUtils.ltrim(keyword))
							&& TextUtils.isEmpty(mSearchParams.keyword)) {
						searchKeyword.setText(" ");
						searchKeyword.requestFocus();
						ImmUtils.showSoftInputFrromWindow(getContext(), searchKeyword);

					} else if (!TextUtils.isEmpty(StringUtils.ltrim(keyword))
							&& TextUtils.isEmpty(mSearchParams.keyword)) {
						searchKeyword.setText("");
						searchClearImage.setImageResource(R.drawable.ic_btn_search);
						searchFilterPanel.requestFocus();
						searchSuggestionsLoader.setWork(false);

					} else {
						searchClearImage.setImageResource(R.drawable.ic_btn_search);
						mSearchParams.keyword = "";
						searchKeyword.setText("");
						// Starting a new result set, so rows are replaced rather than appended. In
						// map mode the center and distance are also taken from the visible map
						// before the search runs.
						mSearchParams.appendlist = false;
						// mode is "poi" while the map is shown and "list" after switchViewMode
						// moves to the list.
						if (mSearchParams.mode.equals("poi")) {
							mSearchParams.distance = aucMapView.getMapViewScope();
							mSearchParams.refreshCenterOnMapView(aucMapView.getMapView());
						}
						searchService.doSearch(mSearchParams, mFilterParams);

					}
				}
				break;
			case R.id.search_scope_button:
				// Searches the area now visible on the map: the center and distance come from the
				// map view, while keyword and category stay as they are.
				TBS.Page.ctrlClicked(CT.Button, "clear_search_input");
				mSearchParams.refreshCenterOnMapView(aucMapView.getMapView());
				mSearchParams.distance = aucMapView.getMapViewScope();
				searchService.doSearch(mSearchParams, mFilterParams);

			break;
			}
		}
	};

	/**
	 * On gaining focus it shows the anchor and turns suggestions on. In auction mode with an empty
	 * box, it also seeds a space and hands it straight to the loader's afterTextChanged, the same
	 * path typing takes. On losing focus it hides the anchor and keyboard, and a box holding only
	 * blanks is reset to empty with the plain search icon.
	 */
	private OnFocusChangeListener searchKeywordFocusListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				focusAnchor.setVisibility(View.VISIBLE);
				TBS.Page.ctrlClicked(CT.Textarea, "start_search_input");
				searchSuggestionsLoader.setWork(true);
				String content = searchKeyword.getEditableText().toString();
				if (searchModeMenu.getSearchBy() == PopupSearchModeMenu.SEARCH_BY_AUC && TextUtils.isEmpty(content)) {
					searchKeyword.setText(" ");
					searchSuggestionsLoader.afterTextChanged(searchKeyword.getEditableText());
				}
			} else {
				focusAnchor.setVisibility(View.GONE);
				ImmUtils.hideSoftInputFrromWindow(getContext(), searchKeyword);
				String str = searchKeyword.getText().toString().trim();
				if (TextUtils.isEmpty(str)) {
					searchKeyword.setText("");
					searchClearImage.setImageResource(R.drawable.ic_action_search);
				}
			}
		}
	};

	/**
	 * Runs on the keyboard action key. A blank entry, checked after trim, only shows a hint toast.
	 * Otherwise it searches, records the keyword as a recent search in auction mode, then turns
	 * suggestions off, moves focus away and closes the drop-down and keyboard. Returning false
	 * leaves the event to the default handling.
	 */
	private OnEditorActionListener searchActionListener = new OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			String keyword = v.getText().toString().trim();
			if (!TextUtils.isEmpty(keyword)) {
				if (NetworkUtil.checkNetworkAndToast(getContext())) {
					doSearch(keyword);
					if (searchModeMenu.getSearchBy() == PopupSearchModeMenu.SEARCH_BY_AUC) {
						sugService.saveRecentSearch(keyword);
					}
					searchSuggestionsLoader.setWork(false);
					searchFilterPanel.requestFocus();
					searchKeyword.dismissDropDown();
					ImmUtils.hideSoftInputFrromWindow(getContext(), v);
				}

			} else {
				Toast.makeText(getContext(), R.string.search_hint, Toast.LENGTH_LONG).show();
			}
			return false;
		}
	};

	/**
	 * Text watcher behind the suggestion drop-down, gated by isWork(). While it is off, text
	 * changes only update the clear icon and close the drop-down, and getSuggestion returns null.
	 */
	private AsyncSuggestionLoader<SearchSuggestion> searchSuggestionsLoader = new AsyncSuggestionLoader<SearchSuggestion>() {
		@Override
		public void beforeWorking() {
			// If suggestions are off, any drop-down still open is closed.
			if (!isWork()) {
				searchKeyword.dismissDropDown();
			}
		};

		@Override
		public void afterTextChanged(Editable s) {
			String input = s.toString();
			// The clear icon is shown only when the text still has content after ltrim; otherwise
			// the search icon is shown.
			if (!TextUtils.isEmpty(StringUtils.ltrim(input))) {
				searchClearImage.setImageResource(R.drawable.ic_btn_search_clear);
			} else {
				searchClearImage.setImageResource(R.drawable.ic_btn_search);
			}
			if (!isWork()) {
				searchKeyword.dismissDropDown();
			} else {
				super.afterTextChanged(s);
			}
		}

		@Override
		public List<SearchSuggestion> getSuggestion(String key) {
			Log.d(TAG, "search sugg >>> getSuggesion iswork=" + isWork());
			// Returns null while disabled; updateSuggestion treats null like an empty list and
			// closes the drop-down.
			return isWork() ? sugService.getSearchSuggestion(searchModeMenu.getSearchBy(), key)
					: null;
		}

		@Override
		public void updateSuggestion(List<SearchSuggestion> suggestions) {
			Log.d(TAG, "search sugg >>> updateSuggestion iswork=" + isWork());
			if (suggestions != null && suggestions.size() > 0) {
				// extraMode is true only in address (POI) mode. The adapter is set on the box
				// again with each non-empty update.
				boolean extraMode = searchModeMenu.getSearchBy() == PopupSearchModeMenu.SEARCH_BY_POI;
				if (null == suggAdapter) {
					suggAdapter = new SearchSuggestionAdapter(getContext(), suggestions);
					suggAdapter.extraMode = extraMode;
				} else {
					suggAdapter.setData(suggestions, extraMode);
				}
				searchKeyword.setAdapter(suggAdapter);
				suggAdapter.notifyDataSetChanged();
				searchKeyword.showDropDown();
			} else {
				searchKeyword.dismissDropDown();
			}
		}
	};

	/**
	 * Handles a picked suggestion. In address mode, the entry is read from sugService at the
	 * clicked position and becomes the search center with a fixed 300 distance, and
	 * setAddressSuggestion(true) makes onPoiListResult zoom to 17 once results arrive. In auction
	 * mode, the text the drop-down placed in the box is searched only if it differs from the
	 * active keyword.
	 */
	private OnItemClickListener suggestionsItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			searchSuggestionsLoader.setWork(false);
			searchFilterPanel.requestFocus();
			searchKeyword.dismissDropDown();
			ImmUtils.hideSoftInputFrromWindow(getContext(), searchKeyword);
			Log.d(TAG, "search sugg >> item click work=" + searchSuggestionsLoader.isWork());
			if (searchModeMenu.getSearchBy() == PopupSearchModeMenu.SEARCH_BY_POI) {
				searchService.setAddressSuggestion(true);
				// Relies on sugService.getSuggestions() listing entries in the same order as the
				// drop-down rows.
				SearchSuggestion sugg = sugService.getSuggestions().get(position);
				searchKeyword.setText("");
				mSearchParams.keyword = "";
				// Suggestion coordinates are divided by ten with integer division, the same
				// scaling onPointLongClick applies to its E6 input.
				mSearchParams.posy = sugg.lat / 10;
				mSearchParams.posx = sugg.lon / 10;
				mSearchParams.distance = 300;
				searchService.doSearch(mSearchParams, mFilterParams);// 300范围搜索
			} else {
				String keyword = searchKeyword.getText().toString().trim();
				if (!keyword.equals(mSearchParams.keyword)) {
					doSearch(keyword);
				}
			}
		}

	};

	private OnMapActionListener mapActionListener = new OnMapActionListener() {
		@Override
		public void onScopeMoved() {
		}

		@Override
		public void onPoiItemPopup(AuctionsPoi poi) {
			TBS.Page.ctrlClicked(CT.Map, "map_poi_point");
			mSearchParams.posx = poi.longitude;
			mSearchParams.posy = poi.latitude;
			mSearchParams.distance = SearchParams.DISTANCE_POI_DETAIL;
			aucListView.setGeoPoint(mGeoPoint,
					StringUtils.makeAddressString(getContext(), poi.snippet));
			if (!poi.isRich && "correct".equals(poi.valueStatus)) {
				searchService.doAsyncSearch(mSearchParams, mFilterParams);
			}
			isSearchAround = false;// 在地图模式下搜索附近的自定义poi,则传入搜索时需传入poi作为中心
		};

		@Override
		public void onPointLongClick(int latE6, int lonE6) {
			TBS.Page.ctrlLongClicked(CT.Map, "map_point_around_scan");
			mSearchParams.posy = latE6 / 10;
			mSearchParams.posx = lonE6 / 10;
			mSearchParams.distance = aucMapView.getMapViewScope();
			// With a keyword active, the menu's mode is copied into by. In location mode the
			// keyword is then dropped, so the press searches around the pressed point alone.
			if (!TextUtils.isEmpty(mSearchParams.keyword)) {
				mSearchParams.by = searchModeMenu.getSearchBy();
				if (mSearchParams.by == SearchParams.KEYWORD_SEARCH_BY_LOC) {
					mSearchParams.keyword = "";
				}
			}
			searchService.doSearch(mSearchParams, mFilterParams);
		};

		@Override
		public void onScopeSearchClick(int latE6, int lonE6) {
			TBS.Page.ctrlLongClicked(CT.Button, "map_scope_search");
			mSearchParams.refreshCenterOnMapView(aucMapView.getMapView());
			mSearchParams.distance = aucMapView.getMapViewScope();
			if (!TextUtils.isEmpty(mSearchParams.keyword)) {
				mSearchParams.by = searchModeMenu.getSearchBy();
				if (mSearchParams.by == SearchParams.KEYWORD_SEARCH_BY_LOC) {
					mSearchParams.keyword = "";
				}
			}
			searchService.doSearch(mSearchParams, mFilterParams);
		}
	};

	private OnDismissListener searchModeChangedListener = new OnDismissListener() {
		@Override
		public void onDismiss() {
			String searchModeStr = getString(R.string.search_switch_auc);
			int hint = R.string.search_hint_auc;
			int by = searchModeMenu.getSearchBy();
			switch (by) {
			case PopupSearchModeMenu.SEARCH_BY_AUC:
				TBS.Page.ctrlClicked(CT.Button, "switch_search_by_auction");
				searchModeStr = getString(R.string.search_switch_auc);
				hint = R.string.search_hint_auc;
				break;
			case PopupSearchModeMenu.SEARCH_BY_POI:
				TBS.Page.ctrlClicked(CT.Button, "switch_search_by_address");
				searchModeStr = getString(R.string.search_switch_poi);
				hint = R.string.search_hint_poi;
				break;
			case 2:
				break;
			}
			if (suggAdapter != null) {
				suggAdapter.setData(null, false);
			}

			// by stores the menu's constant directly, while other code compares it with
			// SearchParams.KEYWORD_SEARCH_BY_*, so the two sets of values must match.
			mSearchParams.by = by;
			searchModeSwitch.setText(searchModeStr);
			searchKeyword.setHint(hint);

		}
	};

	private OnPopupListShowCallback popupSearchByClickCallback = new OnPopupListShowCallback() {
		@Override
		public void onPopupListShow(int level, String parentId, PopupListView popup) {
			if (NetworkUtil.checkNetworkAndToast(getContext())) {
				switch (level) {
				case NavigatorView.LEVEL_TOP:
					TBS.Page.ctrlClicked(CT.Button, "open_top_category_list");
					popup.setPopupbackground(R.drawable.bg_menu_top_category);
					break;
				case NavigatorView.LEVEL_MIDDLE:
					TBS.Page.ctrlClicked(CT.Button, "open_leaf_category_list");
					popup.setPopupbackground(R.drawable.bg_menu_leaf_category);
					break;
				}
				catService.getCategorys(level, parentId, popup);
			}
		}
	};

	private OnPopupListClickListener<Category> popupCategoryClickCallback = new OnPopupListClickListener<Category>() {

		@Override
		public boolean onPopupListClick(int level, Category item, int position) {
			boolean changed = false;
			// A null item stands for "all": its id is the empty string, its name is label_all, and
			// isClickedItemLeaf counts it as a leaf.
			String catId = getClickedItemId(item);
			if (level == NavigatorView.LEVEL_TOP
					&& catId.equals(catNaviView.getCategoryId(NavigatorView.LEVEL_TOP))) {
				return false;
			} else {
				changed = true;
			}
			String id = item == null ? "" : item.catId;
			String name = item == null ? getString(R.string.label_all) : item.name;
			if (level == NavigatorView.LEVEL_TOP) {
				TBS.Page.ctrlClicked(CT.ListItem, "select_top_category_" + name);
				// A new top category also resets the saved leaf category to "all" with an empty
				// id.
				getSharedPreferenceHelper().putString("top_cat_id", id);
				getSharedPreferenceHelper().putString("top_cat_name", name);
				getSharedPreferenceHelper().putString("main_cat_id", "");
				getSharedPreferenceHelper().putString("main_cat_name",
						getString(R.string.label_all));
			} else {
				TBS.Page.ctrlClicked(CT.ListItem, "select_leaf_category_" + name);
				getSharedPreferenceHelper().putString("main_cat_id", id);
				getSharedPreferenceHelper().putString("main_cat_name",
						name);
			}
			mSearchParams.setCategory(level, catId);

			if (mSearchParams.mode.equals("poi")) {
				mSearchParams.distance = aucMapView.getMapViewScope();
				mSearchParams.refreshCenterOnMapView(aucMapView.getMapView());
			}

			if (changed) {
				if (!TextUtils.isEmpty(mSearchParams.keyword) ) {
					mSearchParams.by = searchModeMenu.getSearchBy();
					if (mSearchParams.by == SearchParams.KEYWORD_SEARCH_BY_LOC) {
						mSearchParams.distance = SearchParams.DISTANCE_LOC_SEARCH;
					}
				}
				searchService.doSearch(mSearchParams, mFilterParams);
				// Only a change made in list mode marks the map for a new search. A change made on
				// the map has just searched the map, so the flag is cleared.
				isDataChangedInList = mViewMode == MODE_LIST;
			}
			return true;
		}

		@Override
		public String getClickedItemId(Category item) {
			return item != null ? item.catId : "";
		}

		@Override
		public String getClickedItemName(Category item) {
			return item != null ? item.name : "";
		}

		@Override
		public boolean isClickedItemLeaf(Category item) {
			return item != null ? item.leaf : true;
		}
	};

	private OnItemClickListener auctionItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (NetworkUtil.checkNetworkAndToast(getContext())) {
				// The cast expects both the list and the gallery to use an AbsAuctionsAdapter.
				AbsAuctionsAdapter adapter = ((AbsAuctionsAdapter) parent.getAdapter());
				Auction item = adapter.getItem(position);
				switch (item.last) {
				case AbsAuctionsAdapter.POS_NORMAL:
					if (parent instanceof ListView) {
						TBS.Page.ctrlClicked(CT.ListItem, "auctions_list_item_to_h5");
					} else {
						TBS.Page.ctrlClicked(CT.ListItem, "auctions_preview_item_to_h5");
					}
					// 跳转到详情
					Intent intent = new Intent();
					intent.putExtra(Constants.MAPPING_KEY_TITEM_ID, item.auctionId);
					intent.setClass(getContext(), TreasureDetailActivity.class);
					startActivity(intent);
					break;
				case AbsAuctionsAdapter.POS_LOAD:
					if (parent instanceof ListView) {
						TBS.Page.ctrlClicked(CT.ListItem, "auctions_list_load_more");
						// Paging acts on searchService.getCurrentSearchParams(), and the
						// single-argument doSearch receives only the filters.
						searchService.getCurrentSearchParams().pageno++;
						searchService.getCurrentSearchParams().appendlist = true;
						searchService.doSearch(mFilterParams);
					} else {
						TBS.Page.ctrlClicked(CT.ListItem, "auctions_preview_to_list_show_more");
						switchViewMode();
					}
					break;
				}
			}

		}
	};

	private OnPoiPopupClickListener poiPopupClickListener = new OnPoiPopupClickListener() {
		@Override
		public void onEnterClick(int index, AuctionsPoiItem item) {
			TBS.Page.ctrlClicked(CT.Dialog, "poi_popup_window");
			AuctionsPoi poi = item.getAuctionsPoi();
			if (!poi.isRich && "correct".equals(poi.valueStatus)) {
				mSearchParams.posx = poi.longitude;
				mSearchParams.posy = poi.latitude;
				mSearchParams.distance = SearchParams.DISTANCE_POI_DETAIL;
				aucListView.setGeoPoint(mGeoPoint,
						StringUtils.makeAddressString(getContext(), poi.snippet));
				if (!poi.isRich && "correct".equals(poi.valueStatus)) {
					searchService.doAsyncSearch(mSearchParams, mFilterParams);
				}
				isSearchAround = false;// 在地图模式下搜索附近的自定义poi,则传入搜索时需传入poi作为中心
			} else {
				switchViewMode();
			}
			
		}

		@Override
		public void onDetailClick(AuctionsPoiOverlay overlay, int index,
				AuctionsPoiItem item) {
		}
	};

	private PoisResultUpdateCallback poiResultCallback = new PoisResultUpdateCallback() {
		@Override
		public void onPoiListResult(ResponseStatus status, List<AuctionsPoi> poiList) {
			// Markers are replaced only on a correct, non-empty result; otherwise they are cleared
			// and a no-result toast is shown. After an address suggestion the zoom goes to 17
			// once, and the flag is reset so later results leave the zoom alone.
			if (poiList != null && !poiList.isEmpty() && status.status == ResponseStatus.STATUS_CORRECT) {
				List<PoiItem> items = getPoiItemsFromPois(poiList);
				aucMapView.setPoiItems(items, poiPopupClickListener);
				searchKeyword.setText(mSearchParams.keyword);
				if(searchService.isAddressSuggestion()){
					searchService.setAddressSuggestion(false);
					aucMapView.getMapController().setZoom(17);
				}
			} else {
				aucMapView.setPoiItems(null, poiPopupClickListener);
				Toast.makeText(getContext(), R.string.search_result_hint_none_result,
						Toast.LENGTH_SHORT).show();

			}

		}

		@Override
		public void onPoiDetailResult(ResponseStatus status,
				AuctionsPoi nearestPoi) {
			// A null nearest POI leaves the overlay unchanged.
			if (nearestPoi != null) {
				AuctionsPoiItem item = AuctionsPoiItem.createFromAuctionsPoi(nearestPoi);
				aucMapView.getCurrentAuctionsPoiOverlay().setItemOnShow(item);
			}
		}

		// Returns null for a null or empty list; otherwise it returns one AuctionsPoiItem per POI,
		// in order, with capacity reserved up front.
		private List<PoiItem> getPoiItemsFromPois(List<AuctionsPoi> list) {
			ArrayList<PoiItem> items = null;
			if (list != null && !list.isEmpty()) {
				items = new ArrayList<PoiItem>();
				items.ensureCapacity(list.size());
				for (int i = 0; i < list.size(); i++) {
					items.add(AuctionsPoiItem.createFromAuctionsPoi(list.get(i)));
				}
			}
			return items;
		}
	};

	public ListResultUpdateCallback listResultCallback = new ListResultUpdateCallback() {
		@Override
		public void onListResult(ResponseStatus status, List<Auction> list, boolean append,
				boolean hasNext) {

			// Any status other than correct clears the list and drops both the append and has-next
			// flags.
			if (status.status == ResponseStatus.STATUS_CORRECT) {
				aucListView.setListData(list, append, hasNext);
			} else {
				aucListView.setListData(null, false, false);
			}
		}
	};

	/**
	 * 搜索Service,可得到中心点,范围和类目
	 */
	private SearchService searchService = new SearchService(getContext(), poiResultCallback,
			listResultCallback) {
		@Override
		public void onPreSearch() {
			if (progressDlg == null) {
				progressDlg = new ProgressDialog(MainActivity.this);
				progressDlg.setMessage(getString(R.string.dialog_waiting));
			}
			progressDlg.show();
		}

		@Override
		public void onPostSearch(SearchParams params, ResponseStatus status) {
			if (!TextUtils.isEmpty(mSearchParams.keyword)) {
				searchClearImage.setImageResource(R.drawable.ic_btn_search_clear);
			} else {
				searchClearImage.setImageResource(R.drawable.ic_btn_search);
			}
			switch (status.status) {
			case ResponseStatus.STATUS_NO_DATA:
				Toast.makeText(getContext(), R.string.search_result_hint_none_result,
						Toast.LENGTH_SHORT).show();
				break;
			case ResponseStatus.STATUS_INCORRECT_DATA:
				Toast.makeText(getContext(), R.string.search_result_hint_none_result,
						Toast.LENGTH_SHORT).show();
				break;
			}

			if (progressDlg != null && progressDlg.isShowing()) {
				progressDlg.dismiss();
			}
			if (!TextUtils.isEmpty(params.keyword)) {
				searchKeyword.setText(params.keyword);
				searchClearImage.setImageResource(R.drawable.ic_btn_search_clear);
			}
		}

	};

	/**
	 * 重定位,刷新位置和POI信息
	 */
	private RelocationCallback relocationCallback = new RelocationCallback() {
		@Override
		public void onLocationRequest(View v) {
			TBS.Page.ctrlClicked(CT.Button, "refresh_location");
			if (NetworkUtil.checkNetworkAndToast(getContext())) {
				locationRequestView = v;
				progressDlg.show();
				LocationService.getCurrentLocation(getContext(), locatedCallback);
			}
		}
	};

	private ILocatedCallback locatedCallback = new ILocatedCallback() {
		@Override
		public void onLocated(Location location, String locateStr, String poiName) {
			Log.d(TAG, "AliLoc: " + location);
			if (location == null) {
				Toast.makeText(getContext(), R.string.locating_failed_retry, Toast.LENGTH_LONG).show();
				if (progressDlg != null && progressDlg.isShowing()) {
					progressDlg.dismiss();
				}
				return;
			}
			if (location instanceof AliLocation && ((AliLocation) location).getErrno() == 0) {
				// The work moves to an AsyncTask so address lookup stays off the UI thread.
				// Arguments arrive as poiName, locateStr and location, so index 1 is the address
				// text and index 2 the Location.
				new AsyncTask<Object, Void, Void>() {
					Location loc;
					String locateStr = null;;

					@Override
					protected Void doInBackground(Object... params) {
						locateStr = (String) params[1];
						loc = (Location) params[2];
						// The address is looked up only when none came with the fix; if
						// AMapException is thrown it stays null.
						if (TextUtils.isEmpty(locateStr)) {
							try {
								locateStr = LocationService.getLocationFeatureName(getContext(), loc);
							} catch (AMapException e) {
								e.printStackTrace();
							}
						}
						if (GeoTool.getCity(loc)) {
							loc.getExtras();
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						if (loc != null) {
							mGeoPoint = new GeoPoint((int) (loc.getLatitude() * 1E6),
									(int) (loc.getLongitude() * 1E6));
						} else {
							Toast.makeText(getContext(), R.string.locating_failed_retry, Toast.LENGTH_LONG).show();
						}
						mSearchParams.setCenterPoint(mGeoPoint);
						// The distance resets to the default for a fresh around-me search, and a
						// keyword in location mode switches it to the location-search distance.
						mSearchParams.distance = SearchParams.DISTANCE_DEFAULT;
						mSearchParams.appendlist = false;

						if (!TextUtils.isEmpty(mSearchParams.keyword) ) {
							mSearchParams.by = searchModeMenu.getSearchBy();
							if (mSearchParams.by == SearchParams.KEYWORD_SEARCH_BY_LOC) {
								mSearchParams.distance = SearchParams.DISTANCE_LOC_SEARCH;
							}
						}
						isSearchAround = true;// 在定位后视为在定位点周围搜索
						// Map button: center on the fix, then in the completion callback zoom to
						// 17 and use the resulting visible scope as distance, replacing the value
						// set above. List button: update the list header with the address and
						// search using the distance set above.
						switch (locationRequestView.getId()) {
						case R.id.map_relocation_button:
							aucMapView.setCenter(mGeoPoint, new Runnable() {
								public void run() {
									aucMapView.getMapController().setZoom(17);
									mSearchParams.distance = aucMapView.getMapViewScope();
									searchService.doSearch(mSearchParams, mFilterParams);
								};
							});
							break;
						case R.id.list_relocation_button:
							aucListView.setGeoPoint(mGeoPoint, StringUtils.makeAddressString(
									getContext(), locateStr));
							searchService.doSearch(mSearchParams, mFilterParams);

							break;
						}
					}
				}.execute(poiName, locateStr, location);

			} else {
				Toast.makeText(getContext(), R.string.locating_failed_retry, Toast.LENGTH_LONG).show();
				if (progressDlg != null && progressDlg.isShowing()) {
					progressDlg.dismiss();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "invoked onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}

	/**
	 * Unregisters the connectivity receiver and shuts statistics down before destroying the
	 * suggestion loader and the adapters of both the list and the preview gallery.
	 */
	@Override
	protected void onPreDestroy() {
		NetworkUtil.unRegConnectivityReceiver(getContext());
		TBS.uninit();
		// the loaders' threads end with the screen
		searchSuggestionsLoader.destroy();
		((AbsAuctionsAdapter) ((ListView) findViewById(R.id.auctions_listview)).getAdapter()).destroy();
		((AbsAuctionsAdapter) aucMapView.getAuctionsGallery().getAdapter()).destroy();
	}

	@Override
	protected String getClassName() {
		return getClass().getName();
	};

	@Override
	protected String getPageName() {
		return "main_page";
	}

	@Override
	protected void initViews() {
		tipsContainer = (TipsContainer) findViewById(R.id.tips_container);
		focusAnchor = findViewById(R.id.focus_anchor);
		aucMapView = (AuctionsMapView) findViewById(R.id.auctions_map_view);
		aucListView = (AuctionsListView) findViewById(R.id.auctions_list_view);
		searchFilterPanel = findViewById(R.id.search_filter_panel);
		showSearchFilterButton = findViewById(R.id.show_filter_panel_button);
		filtersButton = (ImageButton) findViewById(R.id.filter_detail_button);
		searchModeSwitch = (TextView) findViewById(R.id.filter_spinner);
		searchKeyword = (AutoCompleteTextView) findViewById(R.id.filter_input_textview);
		searchClearImage = (ImageView) findViewById(R.id.filter_input_clear);
		viewSwitchButton = (ImageButton) findViewById(R.id.switch_view_button);
		catNaviView = (NavigatorView) findViewById(R.id.cate_navi_view);
		filterPanel = findViewById(R.id.filter_view_top);

		aucMapView.setMapActionListener(mapActionListener);
		aucMapView.setOnPreviewItemClickListener(auctionItemClickListener);
		aucListView.setOnListItemClickListener(auctionItemClickListener);
		aucMapView.setRelocationCallback(relocationCallback);
		aucListView.setRelocationCallback(relocationCallback);
		aucMapView.setAdapterLoadImage(!Constants.limitData);
		aucListView.setAdapterLoadImage(!Constants.limitData);

		focusAnchor.setOnClickListener(mainOnClickListener);
		filtersButton.setOnClickListener(mainOnClickListener);
		searchModeSwitch.setOnClickListener(mainOnClickListener);
		searchKeyword.setOnClickListener(mainOnClickListener);
		searchClearImage.setOnClickListener(mainOnClickListener);
		viewSwitchButton.setOnClickListener(mainOnClickListener);
		showSearchFilterButton.setOnClickListener(mainOnClickListener);
		searchKeyword.setOnEditorActionListener(searchActionListener);
		searchKeyword.addTextChangedListener(searchSuggestionsLoader);
		searchSuggestionsLoader.setWork(true);
		searchKeyword.setOnItemClickListener(suggestionsItemClickListener);
		searchKeyword.setOnFocusChangeListener(searchKeywordFocusListener);

		searchModeMenu = PopupSearchModeMenu.create(getContext(), searchModeChangedListener);

		// Shown once: the saved flag is set after the first display, so later starts skip the main
		// tips.
		if (!Constants.tipMainShowed) {
			tipsContainer.addHighLightView(viewSwitchButton);
			tipsContainer.addHighLightView((View) aucMapView.getAuctionsGallery().getParent());
			tipsContainer.showTips(R.layout.tips_main);
			Constants.tipMainShowed = true;
			getSharedPreferenceHelper().putBoolean("sp_tip_main_shown",
					Constants.tipMainShowed);
		}
	}

	@Override
	protected void initData() {
		// getExtras() is used without a null check, so the launching intent must carry extras.
		// Without a location extra, a fixed default point is used.
		inputIntent = getIntent();
		Bundle extra = inputIntent.getExtras();
		String locStr = inputIntent.getStringExtra("GeoAddress");
		mLocation = extra.getParcelable(Constants.MAPPING_KEY_LOCATION);
		if (mLocation != null) {
			// Degrees are multiplied by 1E6 and truncated to int, for example latitude 31.2345678
			// gives 31234567.
			mGeoPoint = new GeoPoint((int) (mLocation.getLatitude() * 1E6),
					(int) (mLocation.getLongitude() * 1E6));
		} else {
			mGeoPoint = new GeoPoint(30279116, 120123127);
		}
		// The map center, the list header and the new search params all start from the same point.
		aucMapView.setCenter(mGeoPoint);
		aucListView.setGeoPoint(mGeoPoint, locStr);
		mSearchParams = SearchParams.getNewInstance(mGeoPoint);
		String topCatId = getSharedPreferenceHelper().getString(
				"top_cat_id", "");
		String topCatName = getString(R.string.label_all);
		String mainCatName = getString(R.string.label_all);
		// A saved top category restores both category levels into the navigator and into
		// mSearchParams. With none saved, the top level shows "all" with an empty id and no
		// category is set.
		if (!TextUtils.isEmpty(topCatId)) {// read search categories from preference
			topCatName = getSharedPreferenceHelper().getString(
					"top_cat_name", topCatName);
			catNaviView.setTopCategory(topCatId, topCatName);

			String mainCatId = getSharedPreferenceHelper().getString(
					"main_cat_id", "");
			mainCatName = getSharedPreferenceHelper().getString(
					"main_cat_name", mainCatName);
			catNaviView.setMidCategory(mainCatId, mainCatName, true);
			mSearchParams.topcate = topCatId;
			mSearchParams.mcate = mainCatId;
		} else {// set default when no search category in preference
			catNaviView.setTopCategory(topCatId, topCatName);
		}
		catService = new CategoryService(getContext());
		catNaviView.setOnPopupListCallback(popupSearchByClickCallback, popupCategoryClickCallback);

		sugService = new SearchSuggestionService(getContext(), aucMapView.getMapView());
		// "poi" marks map mode; switchViewMode swaps it with "list".
		mSearchParams.mode = "poi";
		mSearchParams.distance = SearchParams.DISTANCE_DEFAULT;
		if (!TextUtils.isEmpty(mSearchParams.keyword) ) {
			mSearchParams.by = searchModeMenu.getSearchBy();
			if (mSearchParams.by == SearchParams.KEYWORD_SEARCH_BY_LOC) {
				mSearchParams.distance = SearchParams.DISTANCE_LOC_SEARCH;
			}
		}
		// The first search of the screen, with map mode, default distance and any restored
		// categories.
		searchService.doSearch(mSearchParams, mFilterParams);
	}

	/**
	 * Runs a keyword search on searchService.getCurrentSearchParams() using the menu's search-by
	 * mode. In list mode the list restarts without appending, and the distance becomes the
	 * POI-detail value for auction search after a POI was opened, the location-search value for
	 * address search, or stays unchanged. It also marks the map for a new search. In map mode
	 * auction search uses the visible scope, address search uses the location distance, and the
	 * center is taken from the map.
	 */
	private void doSearch(String keyword) {
		SearchParams params = searchService.getCurrentSearchParams();
		params.keyword = keyword;
		params.by = searchModeMenu.getSearchBy();
		String searchTypeString;
		if (params.by == SearchParams.KEYWORD_SEARCH_BY_LOC) {
			searchTypeString = getString(R.string.search_switch_poi);
		} else {
			searchTypeString = getString(R.string.search_switch_auc);
		}
		TBS.Network.searchKeyword(searchTypeString, keyword);
		if (mViewMode == MODE_LIST) {
			params.appendlist = false;
			switch (params.by) {
			case SearchParams.KEYWORD_SEARCH_BY_AUC:
				if (!isSearchAround) {
					params.distance = SearchParams.DISTANCE_POI_DETAIL;
				}
				break;
			case SearchParams.KEYWORD_SEARCH_BY_LOC:
				params.distance = SearchParams.DISTANCE_LOC_SEARCH;
				break;
			case 2:
				break;
			}
			isDataChangedInList = true;// 列表中数据已变,回到地图时需重搜
		} else {
			switch (params.by) {
			case SearchParams.KEYWORD_SEARCH_BY_AUC:
				params.distance = aucMapView.getMapViewScope();
				break;
			case SearchParams.KEYWORD_SEARCH_BY_LOC:
				params.distance = SearchParams.DISTANCE_LOC_SEARCH;
				break;
			case 2:
				break;
			}
			params.refreshCenterOnMapView(aucMapView.getMapView());
		}
		// The same location-search distance is also applied to mSearchParams when it holds a
		// keyword in location mode.
		if (!TextUtils.isEmpty(mSearchParams.keyword) && mSearchParams.by == SearchParams.KEYWORD_SEARCH_BY_LOC) {
			mSearchParams.distance = SearchParams.DISTANCE_LOC_SEARCH;
		}
		searchService.doSearch(params, mFilterParams);

	}

	/**
	 * Slides the filter panel up by the search panel's height minus the show button's height over
	 * 500 ms; for example 120 px minus 40 px gives an 80 px slide. At the end it hides the search
	 * panel, shows the button and shrinks the panel's layout height by the same amount.
	 */
	void animateHideSearchPanel() {
		filterAnimateOffsetY = searchFilterPanel.getHeight() - showSearchFilterButton.getHeight();
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -filterAnimateOffsetY);
		anim.setDuration(500);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				searchFilterPanel.setVisibility(View.GONE);
				showSearchFilterButton.setVisibility(View.VISIBLE);
				filterPanel.getLayoutParams().height -= filterAnimateOffsetY;
			}
		});
		filterPanel.startAnimation(anim);
	}

	/**
	 * Does nothing while the show button is INVISIBLE, the state a completed run leaves it in, so
	 * a second call before a hide does not grow the panel again. Otherwise it slides down from the
	 * saved offset, restoring height and visibility as the animation starts.
	 */
	void animateShowSearchPanel() {
		if (showSearchFilterButton.getVisibility() == View.INVISIBLE) {
			return;
		}
		TranslateAnimation anim = new TranslateAnimation(0, 0, -filterAnimateOffsetY, 0);
		anim.setDuration(500);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				filterPanel.getLayoutParams().height += filterAnimateOffsetY;
				searchFilterPanel.setVisibility(View.VISIBLE);
				showSearchFilterButton.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		filterPanel.startAnimation(anim);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "invoke onRestoreInstanceState");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		// In list view, Back returns to the map. In map view it asks for confirmation, then
		// finishes with R.id.main_exit as the result code.
		TBS.Page.goBack();
		if (mViewMode == MODE_LIST) {
			TBS.Page.ctrlClicked(CT.Button, "back_press_to_map_from_list");
			switchViewMode();
		} else {
			AlertDialogUtils.getExitConfirmDialog(this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					TBS.Page.ctrlClicked(CT.Button, "confirm_exit");
					MainActivity.this.setResult(R.id.main_exit);
					MainActivity.this.finish();
				}
			}).show();
		}

	}

	@Override
	// 再次返回 activity 时的逻辑
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Filter result: only on ACTIVITY_RESULT_COMPLETE are the returned filters adopted and the
		// current search run again, with the list restarting and the map using its visible area.
		// The filter icon is refreshed either way from whether any filter is on.
		switch (requestCode) {

		case ACTIVITY_REQUEST_CODE_FILTER:
			if (resultCode == BaseActivity.ACTIVITY_RESULT_COMPLETE) {
				mFilterParams = FilterParams.obtain(data.getExtras());
				SearchParams params = searchService.getCurrentSearchParams();
				if (params.mode.equals("list")) {
					params.appendlist = false;
				} else {
					params.refreshCenterOnMapView(aucMapView.getMapView());
					params.distance = aucMapView.getMapViewScope();
				}
				if (!TextUtils.isEmpty(params.keyword)) {
					params.by = searchModeMenu.getSearchBy();
					if (params.by == SearchParams.KEYWORD_SEARCH_BY_LOC) {
						params.distance = SearchParams.DISTANCE_LOC_SEARCH;
					}
				}
				searchService.doSearch(params, mFilterParams);
				if (mViewMode == MODE_LIST) {
					isDataChangedInList = true;// 列表中数据已变,回到地图时需重搜
				}
			}
			if (mFilterParams != null && mFilterParams.checkFilterOn()) {
				filtersButton.setImageResource(R.drawable.ic_top_filter_enable);
			} else {
				filtersButton.setImageResource(R.drawable.ic_top_filter);
			}
			break;
		case R.id.menu_switch_city:
			if (resultCode == BaseActivity.ACTIVITY_RESULT_COMPLETE) {
				// Missing coordinates fall back to the current center, so a result without them
				// searches again around the present point.
				int lat = data.getIntExtra("int_poi_latitude", mGeoPoint.getLatitudeE6());
				int lon = data.getIntExtra("int_poi_longitude", mGeoPoint.getLongitudeE6());
				String city = data.getStringExtra(Constants.MAPPING_KEY_LOCATION);
				if (mViewMode == MODE_LIST) {
					switchViewMode();
				}
				// City switch goes back to map view if needed, moves the map to the returned
				// point, then searches the visible area once the move completes.
				progressDlg.show();
				GeoPoint point = new GeoPoint(lat, lon);
				aucListView.setGeoPoint(point,city);
				aucMapView.moveCenter(point,new Runnable() {
					@Override
					public void run() {
						mSearchParams.refreshCenterOnMapView(aucMapView.getMapView());
						mSearchParams.distance = aucMapView.getMapViewScope();
						searchService.doSearch(mSearchParams, mFilterParams);
					}
				});

			}
			break;
		case R.id.menu_settings:
			// Settings may have changed the data-limit flag, so image loading is applied again to
			// both views.
			aucMapView.setAdapterLoadImage(!Constants.limitData);
			aucListView.setAdapterLoadImage(!Constants.limitData);
			break;
		}
	}

	private void switchViewMode() {

		// To list: force auction mode, show the list tips once, swap the views, expand the search
		// panel and search the first list page at the POI-detail distance. To map: force address
		// mode, reset to page 1 with the default distance, and search only if the list changed the
		// data meanwhile.
		if (mViewMode == MODE_MAP) {// 转列表,重搜
			TBS.Page.ctrlClicked(CT.Button, "switch_view_mode_to_list");
			mViewMode = MODE_LIST;
			searchModeMenu.setSearchBy(PopupSearchModeMenu.SEARCH_BY_AUC);
			searchModeSwitch.setText(R.string.search_switch_auc);
			searchKeyword.setHint(R.string.search_hint_auc);
			if (!Constants.tipListShowed) {
				tipsContainer.addHighLightView(viewSwitchButton);
				tipsContainer.showTips(R.layout.tips_return_map);
				Constants.tipListShowed = true;
				getSharedPreferenceHelper().putBoolean("sp_tip_list_shown",
						Constants.tipListShowed);
			}
			viewSwitchButton.setImageResource(R.drawable.ic_top_map);
			aucMapView.setVisibility(View.INVISIBLE);
			aucListView.setVisibility(View.VISIBLE);
			animateShowSearchPanel();
			mSearchParams.appendlist = false;
			mSearchParams.mode = "list";
			mSearchParams.distance = SearchParams.DISTANCE_POI_DETAIL;
			// With a keyword active, by keeps its value so the keyword is searched the same way;
			// only a search without a keyword follows the menu's mode.
			if (TextUtils.isEmpty(mSearchParams.keyword) ) {
				mSearchParams.by = searchModeMenu.getSearchBy();
			}
			searchService.doSearch(mSearchParams, mFilterParams);
		} else {// 转地图,按照地图移动的新状态重搜
			TBS.Page.ctrlClicked(CT.Button, "switch_view_mode_to_map");
			searchModeMenu.setSearchBy(PopupSearchModeMenu.SEARCH_BY_POI);
			searchModeSwitch.setText(R.string.search_switch_poi);
			searchKeyword.setHint(R.string.search_hint_poi);
			mViewMode = MODE_MAP;
			viewSwitchButton.setImageResource(R.drawable.ic_top_list);
			aucListView.setVisibility(View.INVISIBLE);
			aucMapView.setVisibility(View.VISIBLE);
			mSearchParams.pageno = 1;
			mSearchParams.mode = "poi";
			mSearchParams.distance = SearchParams.DISTANCE_DEFAULT;
			if (TextUtils.isEmpty(mSearchParams.keyword)) {
				mSearchParams.by = searchModeMenu.getSearchBy();
			}
			if (isDataChangedInList) {
				isDataChangedInList = false;
				searchService.doSearch(mSearchParams, mFilterParams);
			}
		}

	}

}
