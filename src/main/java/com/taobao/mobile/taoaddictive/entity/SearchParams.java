package com.taobao.mobile.taoaddictive.entity;

import android.location.Location;
import android.text.TextUtils;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SearchParams {
	
	public static final int LEVEL_TOP = 1000;
	public static final int LEVEL_MIDDLE = 1001;
	public static final int LEVEL_LEAF = 1002;

	public static final int KEYWORD_SEARCH_BY_AUC = 0;
	public static final int KEYWORD_SEARCH_BY_LOC = 1;
	
	public static final int DISTANCE_POI_DETAIL = 0;
	public static final int DISTANCE_DEFAULT = 400;
	public static final int DISTANCE_LOC_SEARCH = 40000;
	
	public static final String PARAM_STR_MAIN_CATEGORY = "mcate";
	public static final String PARAM_STR_TOP_CATEGORY = "pid";
	public static final String PARAM_STR_CATEGORY = "category";
	public static final String PARAM_STR_POS_X = "posx";
	public static final String PARAM_STR_POS_Y = "posy";
	public static final String PARAM_STR_MIN_X = "minx";
	public static final String PARAM_STR_MAX_X = "maxx";
	public static final String PARAM_STR_MIN_Y = "miny";
	public static final String PARAM_STR_MAX_Y = "maxy";
	public static final String PARAM_STR_MODE = "type";
	public static final String PARAM_STR_KEYWORD = "keyword";
	public static final String PARAM_STR_KEYWORD_BY = "by";
	public static final String PARAM_STR_COUNT = "count";
	public static final String PARAM_STR_DISTANCE = "distance";
	public static final String PARAM_STR_PAGE_NO = "pageno";
    
	public static final String MODE_LIST = "list";
	public static final String MODE_POI = "poi";
	public static final String MODE_CATEGORY = "category";
	
	/**
	 * Default charset for searching key word.
	 */
	final String CHARSET_KEYWORD = "UTF-8";
	
	/**
	 * 1000 marks a coordinate as unset, and every position and bounding-box field starts at it.
	 * getParamsMap sends the bounding box whenever posx or posy still equals it. distance also
	 * defaults to 1000, but it is never checked against this value.
	 */
	final int INVALID_POS = 1000;
	public int minX = INVALID_POS, maxX = INVALID_POS, minY = INVALID_POS, maxY = INVALID_POS; 
	public int posx = INVALID_POS , posy = INVALID_POS, distance = 1000;
	
	public String keyword;
	public int by;
	public String mode = MODE_POI;
	public int count, pageno, listIndex = 0;
	public String topcate = "", mcate = "", category = "";
	@SuppressWarnings("unused")
	public boolean appendlist = false;
	
	/**
	 * Defaults are location search, 20 results per page, first page. Use getNewInstance to create
	 * one.
	 */
	private SearchParams() {
		by = KEYWORD_SEARCH_BY_LOC;
		count = 20;
		pageno = 1;
	}
	
	/**
	 * The searching around is based on the {@link GeoPoint}.
	 * 
	 * @param p
	 *            The center point.
	 */
	public void setCenterPoint(GeoPoint p) {
		// E6 degrees divided by 10 gives degrees times 100000, the same units setCenter uses. For
		// example, 120123456 becomes 12012345. Integer division truncates toward zero.
		posx = p.getLongitudeE6() / 10;
		posy = p.getLatitudeE6() / 10;
	}

	/**
	 * The searching around is based on the {@link Location}.
	 * 
	 * @param loc
	 *            The center point.
	 */
	public void setCenter(Location loc) {
		// Scaled to degrees times 100000 to match setCenterPoint. The int cast truncates toward
		// zero, so 30.256789 becomes 3025678.
		posx = (int) (loc.getLongitude() * 100000);
		posy = (int) (loc.getLatitude() * 100000);
	}

	/**
	 * The searching around is based on the center point of the {@link MapView}.
	 * 
	 * @param mapview
	 *            The map view whose center is used.
	 */
	public void refreshCenterOnMapView(MapView mapview) {
		GeoPoint p = mapview.getMapCenter();
		setCenterPoint(p);
	}
	
	/**
	 * Setting a level clears every level below it, so a stale child category can't survive a
	 * parent change. A level other than the three constants is ignored.
	 */
	public void setCategory(int level, String cate) {
		switch (level) {
		case LEVEL_TOP:
			topcate = cate;
			mcate = "";
			category = "";
			break;
		case LEVEL_MIDDLE:
			mcate = cate;
			category = "";
			break;
		case LEVEL_LEAF:
			category = cate;
			break;
		}
    }

	/**
	 * Creates a instance of {@link SearchParams}.
	 * 
	 * @return An instance.
	 */
	public static SearchParams getNewInstance() {
		SearchParams inst = new SearchParams();
		return inst;
	}
	
	/**
	 * Creates a instance of {@link SearchParams} with search center set by
	 * {@link Location}.
	 * 
	 * @param loc
	 *            The Location of search center.
	 * @return An instance.
	 */
	public static SearchParams getNewInstance(Location loc) {
		SearchParams inst = getNewInstance();
		inst.setCenter(loc);
		return inst;
	}

	/**
	 * Creates a instance of {@link SearchParams} with search center set by
	 * {@link GeoPoint}.
	 * 
	 * @param p
	 *            The GeoPoint of search center.
	 * @return An instance.
	 */
	public static SearchParams getNewInstance(GeoPoint p) {
		SearchParams inst = getNewInstance();
		inst.setCenterPoint(p);
		return inst;
	}
	
	/**
	 * To get the params given to server.
	 * 
	 * @return The params {@link Map}
	 */
	public Map<String, String> getParamsMap() {
		Map<String, String> params = new HashMap<String, String>();
		
		// The request carries either center plus distance or the four box edges, never both.
		if (posx != INVALID_POS && posy != INVALID_POS) {
			params.put(SearchParams.PARAM_STR_POS_X, String.valueOf(posx));
			params.put(SearchParams.PARAM_STR_POS_Y, String.valueOf(posy));
			params.put(SearchParams.PARAM_STR_DISTANCE, String.valueOf(distance));
		} else {
			params.put(SearchParams.PARAM_STR_MIN_X, String.valueOf(minX));
			params.put(SearchParams.PARAM_STR_MAX_X, String.valueOf(maxX));
			params.put(SearchParams.PARAM_STR_MIN_Y, String.valueOf(minY));
			params.put(SearchParams.PARAM_STR_MAX_Y, String.valueOf(maxY));
		}
		
		params.put(SearchParams.PARAM_STR_MODE, mode);
		
		// The keyword is URL-encoded as UTF-8. If encoding throws, the keyword is left out but
		// "by" is still sent.
		if (!TextUtils.isEmpty(keyword)) {
			try {
				String encodedKeyword = URLEncoder.encode(keyword, CHARSET_KEYWORD);
				params.put(SearchParams.PARAM_STR_KEYWORD, encodedKeyword);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			params.put(SearchParams.PARAM_STR_KEYWORD_BY, String.valueOf(by));
		}
		// Only the most specific non-empty category is sent: leaf before middle before top.
		if (!TextUtils.isEmpty(category)) {
			params.put(SearchParams.PARAM_STR_CATEGORY, category);
		} else if (!TextUtils.isEmpty(mcate)) {
			params.put(SearchParams.PARAM_STR_MAIN_CATEGORY, mcate);
		} else if (!TextUtils.isEmpty(topcate)) {
			params.put(SearchParams.PARAM_STR_TOP_CATEGORY, topcate);
		}
		
		params.put(SearchParams.PARAM_STR_COUNT, String.valueOf(count));
		params.put(SearchParams.PARAM_STR_PAGE_NO, String.valueOf(pageno));
		
		return params;
	}
}
