/*
 * Extends ApiRequest with a second set of data params, which are sent together as one JSON object
 * in a "data" URL parameter next to the plain URL params that the parent holds.
 */
package com.taobao.mobile.taoaddictive.webrpc;

import android.taobao.connector.ApiRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TaoApiRequest extends ApiRequest {

	final String TAG = "TaoApiRequest";

	private HashMap<String, Object> dataParams;

	public TaoApiRequest() {
		dataParams = new HashMap<String, Object>();
	}

	/**
	 * 添加请求参数
	 */
	public void addParams(Map<String, String> data) {
		if (data != null) {
			Object[] urlParams = data.entrySet().toArray();
			for (int i = 0; i < urlParams.length; i++) {
				addParams(((Map.Entry<String, String>) urlParams[i]).getKey(), ((Map.Entry<String, String>) urlParams[i]).getValue());
			}
		}
	}

	/**
	 * 添加数据参数
	 */
	public void addDataParam(Map<String, Object> data) {
		if (data != null) {
			Object[] dataParams = data.entrySet().toArray();
			for (int i = 0; i < dataParams.length; i++) {
				addDataParam(((Map.Entry<String, Object>) dataParams[i]).getKey(), ((Map.Entry<String, Object>) dataParams[i]).getValue());
			}
		}
	}
	
	/**
	 * 添加数据参数
	 */
	public void addDataParam(String key, Object value) {
		// An entry with a null key or a null value is dropped rather than stored.
		if(key != null && value != null){
			dataParams.put(key, value);
		}
	}

	@Override
	public String generalRequestUrl(String baseUrl) {
		// Only a non-empty map adds the parameter; for example, a=1 and b=2 become
		// data={"a":"1","b":"2"}, in map order, before the parent builds the URL.
		if(dataParams.size() > 0){
			JSONObject jso = new JSONObject(dataParams);
			String jsoStr = jso.toString();
			super.addParams("data", jsoStr);
		}
		return super.generalRequestUrl(baseUrl);
	}
}
