/*
 * Fetches the child categories of a parent id. setParams sends type=cate plus the id as pid, and
 * paseResponse turns the reply's content array into Category objects held in catList. Callers use
 * getCategorysById, which runs the request and returns null when the parse failed.
 */
package com.taobao.mobile.taoaddictive.webrpc;

import android.content.Context;
import android.text.TextUtils;

import com.taobao.mobile.taoaddictive.entity.Category;
import com.taobao.mobile.taoaddictive.entity.FilterParams;
import com.taobao.mobile.taoaddictive.entity.SearchParams;
import com.taobao.mobile.taoaddictive.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryConnHelper extends AbsConnectorHelper {

	// 当前的一系列品类
	private List<Category> catList;
	// 当前拉取的品类列表 id
	private String curId;
	private Map<String, String> data = null;
	// 指示是否有最底层的分类
	private boolean bottom = false;
	// 下次的index
	private int nextIndex = 0;

	public CategoryConnHelper(Context context) {
		super(context);
	}

	public List<Category> getCategorysById(String id) {
		// Asking again for the id fetched last uses nextIndex as the offset; a new id is
		// remembered and starts at offset 0.
		int offset = 0;
		//判断id是否为当前id
		if(id != null && id.equals(curId)){
			offset = nextIndex;
		}else{
			curId = id;
		}
		
		return getCategorysById(id, offset);
	}

	/**
	 * Asks for the children of id. Returns null if the last parse failed. Otherwise it returns
	 * the list from the latest response that held categories.
	 */
	public List<Category> getCategorysById(String id, int offset) {
		curId = id;
		doRequest();
		if (parseFailure) {
			return null;
		} else {
			return catList;
		}
	}

	public Map<String, String> getDataParams() {
		return data;
	}

	protected void setParams(TaoApiRequest request) {
		request.addParams("type", "cate");
		// A null or empty id sends no pid, so the request carries only the type.
		if(!TextUtils.isEmpty(curId)){
			request.addParams("pid", curId);
		}
	}

	protected void paseResponse(String str, ResponseStatus resp) throws JSONException {
		JSONObject jsono = new JSONObject(str);
		// A missing httpStatus or content key throws JSONException, which syncPaser turns into
		// STATUS_INCORRECT_DATA with parseFailure set.
		resp.status = (jsono.getInt("httpStatus"));

		JSONArray catArr = jsono.getJSONArray("content");
		if (catArr != null && catArr.length() > 0) {
			// A new list is made only for a non-empty array; for example, three entries give a
			// three-item list, while an empty array keeps the list from the earlier reply.
			catList = new ArrayList<Category>();
			for (int i = 0; i < catArr.length(); i++) {
				Category cat = new Category();
				cat.fillFromJSONObjectThrowable(catArr.getJSONObject(i));
				catList.add(cat);
			}
		} else {
			// 无分类
			return;
		}
	}

	protected String getPaseCharset() {
		return "GBK";
	}

	@Override
	public String getApiBaseUrl() {
		return Constants.apiBaseUrl;
	}

	public boolean idBottom() {
		return bottom;
	}

	public int getNextIndex() {
		return nextIndex;
	}
	
	public List<Category> getCurentCategoryList() {
		return catList;
	}

	@Override
	public void scan(SearchParams search, FilterParams filter) {
		

	}

}
