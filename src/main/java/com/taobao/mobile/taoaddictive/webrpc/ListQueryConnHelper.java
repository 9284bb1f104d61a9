/*
 * Runs a search list query. scan merges the search and filter parameter maps and sends them as URL
 * parameters. paseResponse then stores the total, the page number and the Auction list that the
 * getters return.
 */
package com.taobao.mobile.taoaddictive.webrpc;

import android.content.Context;

import com.taobao.mobile.taoaddictive.entity.Auction;
import com.taobao.mobile.taoaddictive.entity.FilterParams;
import com.taobao.mobile.taoaddictive.entity.SearchParams;
import com.taobao.mobile.taoaddictive.util.Constants;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取搜索列表的ConnectHelper
 */
public class ListQueryConnHelper extends AbsConnectorHelper {

	public ResponseStatus status;
	private Map<String, String> params;
	private List<Auction> aucList;
	private int total;
	private int pageNo;

	public ListQueryConnHelper(Context context) {
		super(context);
	}

	@Override
	public void scan(SearchParams search, FilterParams filter) {
		
		params = search.getParamsMap();
		if (filter != null) {
			// Filter entries are copied into the map taken from the search params, so a filter key
			// overwrites a search key of the same name.
			Map<String, String> filterMap = filter.getParamsMap();
			// 合并
			params.putAll(filterMap);
		}
		
		doRequest();
	}
	
	public List<Auction> getAuctionsList(){
		return aucList;
	}
	
	public int getTotal(){
		return total;
	}
	
	public int getPageNo(){
		return pageNo;
	}

	@Override
	protected void paseResponse(String str, ResponseStatus resp) throws JSONException {
		JSONObject jsono = new JSONObject(str);
		resp.status =jsono.getInt("httpStatus");
		// httpStatus, errorCode, total, pageno and content are all required; a missing one throws
		// JSONException, and the fields after it keep their earlier values.
		resp.msg = jsono.getString("errorCode");
		total = jsono.getInt("total");
		pageNo = jsono.getInt("pageno");

		// Cleared before content is read, so a failure at that point leaves no list from the
		// previous page.
		aucList = null;
		JSONArray array = jsono.getJSONArray("content");
		aucList = Auction.createListFromJSONArray(array, null);
		
		// Hook for subclasses; the base version does nothing.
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
	protected String getApiBaseUrl() {
		return Constants.apiBaseUrl;
	}

}
