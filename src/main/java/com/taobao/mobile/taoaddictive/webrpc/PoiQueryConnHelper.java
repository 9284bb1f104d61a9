/*
 * Queries shop POIs in one of two modes, chosen by the search distance. With a positive distance
 * it loads the POI list and moves the closest item to the front. Otherwise it parses one detailed
 * POI and puts it back into the list already held, at the search's list index.
 * NearestCheckListener, passed to createListFromJSONArray, measures the distance of each item it
 * receives and updates nearestPoi, nearestIndex and minDistance. Every request gets a fresh
 * ApiProperty with priority 3 and three retries.
 */
package com.taobao.mobile.taoaddictive.webrpc;

import android.content.Context;
import android.taobao.apirequest.ApiProperty;

import com.taobao.mobile.taoaddictive.entity.AuctionsPoi;
import com.taobao.mobile.taoaddictive.entity.FilterParams;
import com.taobao.mobile.taoaddictive.entity.SearchParams;
import com.taobao.mobile.taoaddictive.util.ComputeUtil;
import com.taobao.mobile.taoaddictive.util.Constants;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责poi的查询（列表查询，详细信息）
 */
public class PoiQueryConnHelper extends AbsConnectorHelper {

	public ResponseStatus status;
	private Map<String, String> params;
	private SearchParams mSearchParams;
	
	// 最近的那个店铺
	private AuctionsPoi nearestPoi;
	private int nearestIndex;
	// 当前的最小的距离
	private double minDistance; 
	// poi列表
	private List<AuctionsPoi> poiList;
	
	// 详细poi，在详细内容中使用
	private AuctionsPoi detailPoi;
	
	private ApiProperty apiProperty;

	public PoiQueryConnHelper(Context context) {
		super(context);
	}

	@Override
	public void scan(SearchParams search, FilterParams filter) {

		mSearchParams = search;
		params = search.getParamsMap();
		if (filter != null) {
			Map<String, String> filterMap = filter.getParamsMap();
			// 合并
			params.putAll(filterMap);
		}

		doRequest();
	}

	public AuctionsPoi getNearestPoi() {
		return nearestPoi;
	}

	public List<AuctionsPoi> getPoiList() {
		return poiList;
	}

	@Override
	protected void paseFromJSONObject(JSONObject jsono) throws JSONException {
		JSONObject content = jsono.getJSONObject("content");
		JSONObject richPoi = content.getJSONObject("nearestPoi");
		detailPoi = new AuctionsPoi();
		detailPoi.fillFromJSONObject(richPoi);
		
		if(mSearchParams.distance > 0){
			// Reset before each list load, so any real distance is smaller and the first item
			// measured becomes the nearest.
			minDistance = 1e20;
			poiList = null;
			JSONArray array = content.getJSONArray("poiList");
			poiList = AuctionsPoi.createListFromJSONArray(array, nearestCheckListener);
			// When the closest item is not first, it swaps places with the first item. An empty
			// list is left as it is.
			if(poiList != null && !poiList.isEmpty()){
				if(nearestIndex > 0){
					// Example: distances 5, 2 and 9 give nearestIndex 1, and the list becomes
					// item1, item0, item2.
					poiList.set(nearestIndex, poiList.get(0));
				}
				poiList.set(0, nearestPoi);
			}
		}else{
			// Detail mode only replaces an existing slot; a null list or an index at or past its
			// size leaves the list unchanged.
			if(poiList != null && poiList.size() > mSearchParams.listIndex){
				poiList.set(mSearchParams.listIndex, detailPoi);
			}
		}
		// Runs in both modes, so afterwards getNearestPoi returns the POI parsed from
		// content.nearestPoi rather than the one found by distance.
		nearestPoi = detailPoi;
		
	}

	@Override
	protected void paseResponse(String str, ResponseStatus resp) throws JSONException {
		JSONObject jsono = new JSONObject(str);
		resp.status = jsono.getInt("httpStatus");
		resp.msg = jsono.getString("errorCode");

		paseFromJSONObject(jsono);
	}

	@Override
	protected String getPaseCharset() {
		return "GBK";
	}

	@Override
	protected void setParams(TaoApiRequest request) {
		if(params != null && !params.isEmpty()){
			request.addParams(params);
		}
	}

	@Override
	protected ApiProperty getApiProperty() {
		prepareApiProperty();
		return apiProperty;
	}
	
	public void prepareApiProperty(){
		apiProperty = new ApiProperty();
		apiProperty.setPriority(3);
		apiProperty.setRetryTimes(3);
	}
	
	/**
	 * Lowers the priority and drops the retries of the property in use; the next getApiProperty
	 * call replaces it with a fresh one.
	 */
	public void cancelProperty(){
		apiProperty.setPriority(1);
		apiProperty.setRetryTimes(0);
	}

	@Override
	protected String getApiBaseUrl() {
		return Constants.apiBaseUrl;
	}

	private NearestCheckListener nearestCheckListener = new NearestCheckListener();

	// 在创建列表时记录距离最近的poi
	private class NearestCheckListener implements AuctionsPoi.ItemCreateCallback<AuctionsPoi> {

	private final double BASE = 1e5;

		@Override
		public AuctionsPoi createWithAuction(AuctionsPoi info, int index) {
			// The search position and the item coordinates are each divided by BASE before gps2m
			// measures the distance; for example, a posx of 12000000 becomes 120.0.
			double dist = ComputeUtil.gps2m(mSearchParams.posy / BASE, mSearchParams.posx / BASE, info.latitude / BASE, info.longitude / BASE);
			if(dist < minDistance){
				nearestPoi = info;
				minDistance = dist;
				nearestIndex = index;
			}
			return null;
		}
	};
}
