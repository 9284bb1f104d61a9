/*
 * Produces search suggestions for the given input from one of two sources. For the keyword type,
 * it uses recent queries from the local AucSearchDao that match the left-trimmed text. For any
 * other type, it uses AMap POI results found near the map centre. The latest result is kept so
 * that getSuggestions can return it. saveRecentSearch records a query by updating the DAO entry
 * when it exists and inserting it otherwise.
 */
package com.taobao.mobile.taoaddictive.service;

import android.content.Context;
import android.text.TextUtils;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.poisearch.PoiPagedResult;
import com.taobao.mobile.taoaddictive.dao.AucSearchDao;
import com.taobao.mobile.taoaddictive.entity.SearchParams;
import com.taobao.mobile.taoaddictive.entity.SearchSuggestion;
import com.taobao.mobile.taoaddictive.util.StringUtils;
import com.taobao.mobile.taoaddictive.view.AuctionsMapView;

import java.util.ArrayList;
import java.util.List;

public class SearchSuggestionService
{
	private MapView mMapView;
	private AucSearchDao keySearchDao;
	
	private List<SearchSuggestion> suggestions;
	
	private Context mContext;
	
	public SearchSuggestionService(Context ctx){
		
		mContext = ctx;
		
		keySearchDao = new AucSearchDao(ctx);

	}
	
	public SearchSuggestionService(Context ctx, MapView mv){
		this(ctx);
		mMapView = mv;
	}
	
	/**
	 * 根据输入的内容，搜索相关的搜索提示
	 * @param itemtype 搜索类型  0  -  表示 关键字  （从本地数据库中获取最近的搜索关键字）   
	 * 						   1  -  表示 地理名称  （从高德获取 左右 的）
	 * @param txt	输入的文本内容
	 */
	public List<SearchSuggestion> getSearchSuggestion(final int itemtype, final String txt)
	{
		List<SearchSuggestion> result = null;
		// Each recent keyword becomes a suggestion with only its title set.
		if (itemtype == SearchParams.KEYWORD_SEARCH_BY_AUC)
		{
			List<String> suggetions = keySearchDao.getSuggestions(StringUtils.ltrim(txt));
			if (suggetions != null && !suggetions.isEmpty())
			{
				ArrayList<SearchSuggestion> items = new ArrayList<SearchSuggestion>();
				items.ensureCapacity(suggetions.size());
				for (int i = 0; i < suggetions.size(); i++)
				{
					SearchSuggestion o = new SearchSuggestion();
					o.title = suggetions.get(i);
					items.add(o);
				}
				result = items;
			}
		}
		else
		{
			// txt must not be null. Blank input returns null at once, without replacing the cached
			// suggestions.
			if (!TextUtils.isEmpty(txt.trim()))
			{
				PoiPagedResult iterator;
				GeoPoint point = null;
				int scope = 0;
				// With a map view, the search is bounded around the map centre with a scope of at
				// least 30000, for example 12000 is raised to 30000. Without a map view, the point
				// stays null, so the search has no bound.
				if(mMapView != null){
					point = mMapView.getMapCenter();
					scope = AuctionsMapView.getMapViewScope(mMapView);
					if(scope < 30* 1000) scope = 30 * 1000;
				}

				// No city restriction is used, and up to 10 results come from the first page.
				iterator = LocationService.getPoiPageResultByNameInCity(mContext, txt, null, 10, point, scope);
				if (iterator != null && iterator.getPageCount() > 0)
				{
					try
					{
						List<PoiItem> pois = iterator.getPage(1);
						if (pois != null && !pois.isEmpty())
						{
							ArrayList<SearchSuggestion> items = new ArrayList<SearchSuggestion>();
							items.ensureCapacity(pois.size());
							for (int i = 0; i < pois.size(); i++)
							{
								PoiItem poi = pois.get(i);
								SearchSuggestion o = new SearchSuggestion();
								o.title = poi.getTitle();
								o.extra = poi.getSnippet();
								// Coordinates are copied as integer microdegrees.
								o.lat = poi.getPoint().getLatitudeE6();
								o.lon = poi.getPoint().getLongitudeE6();
								items.add(o);
							}
							result = items;
						}
					}
					catch (AMapException e)
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				return null;
			}
		}
		// Set to null when nothing matches or the search throws, which replaces any earlier
		// suggestions.
		suggestions = result;
		return result;
		
	}
	
	public List<SearchSuggestion> getSuggestions(){
		return suggestions;
	}
	
	public void saveRecentSearch(String key){
		
		String s = keySearchDao.getByArgs(key);
		if (TextUtils.isEmpty(s))
		{
			keySearchDao.insertRecentQuery(key);
		}
		else
		{
			keySearchDao.updateRecentQuery(key);
		}

	}
}
