/*
 * Loads category lists through a network helper and keeps the top-level and middle-level results
 * in fields, so a repeat request for the same level can skip the fetch. getCategorys is the UI
 * path. It fills a PopupListView straight from the cached list when one is available. Otherwise it
 * clears the popup and runs an AsyncTask that fetches in the background and sets the data on the
 * UI thread. Leaf lists are always fetched and kept as the current list, and single categories are
 * read from the local DAO.
 */
package com.taobao.mobile.taoaddictive.service;

import android.content.Context;
import android.os.AsyncTask;

import com.taobao.mobile.taoaddictive.dao.CategoryDao;
import com.taobao.mobile.taoaddictive.entity.Category;
import com.taobao.mobile.taoaddictive.view.widget.NavigatorView;
import com.taobao.mobile.taoaddictive.view.widget.PopupListView;
import com.taobao.mobile.taoaddictive.webrpc.CategoryConnHelper;

import java.util.List;

public class CategoryService {

	private CategoryDao	dao;
	private CategoryConnHelper	connHelper;
	
	/**
	 * Assigned inside doInBackground on a worker thread and read again on the UI thread in
	 * onPostExecute.
	 */
	private List<Category> topList;
	private List<Category> midList;
	
	private List<Category> list;

	private String curTopId;


	public CategoryService(Context ctx){
		dao = new CategoryDao(ctx);
		connHelper = new CategoryConnHelper(ctx);
	}
	
	public void getCategorys(int level, final String parentId, final PopupListView popup){
		
		switch(level){
			case NavigatorView.LEVEL_TOP:
				if(topList != null && !topList.isEmpty()){
					popup.setData(topList);
					return;
				}
				// Clearing the popup first means it shows no earlier entries while the background
				// fetch runs.
				popup.setData(null);
				
				final AsyncTask<Void, Void, Void> asyncTaskTop = new AsyncTask<Void, Void, Void>(){
					@Override
					protected Void doInBackground(Void... params) {
						topList = getTopCategorys();
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						popup.setData(topList);
					}
				};
				asyncTaskTop.execute();
				
				 
				break;
			case NavigatorView.LEVEL_MIDDLE:
				// A cache hit needs a non-empty midList and a parentId equal to curTopId. parentId
				// must not be null here, because equals is called on it.
				if(midList != null && !midList.isEmpty() && parentId.equals(curTopId)){
					popup.setData(midList);
					return;
				}
				popup.setData(null);
				final AsyncTask<Void, Void, Void> asyncTaskMid = new AsyncTask<Void, Void, Void>(){
					@Override
					protected Void doInBackground(Void... params) {
						midList = getMidListByParentId(parentId);
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						popup.setData(midList);
					}
				};
				asyncTaskMid.execute();
				 
				break;
			default:
				break;
		}
	}
	
	public List<Category> getTopCategorys(){
		// Only fetches when there is no cached list, passing an empty id to the helper for the top
		// level.
		if(topList == null || topList.isEmpty())
			topList = connHelper.getCategorysById("");
		return topList;
	}
	
	public List<Category> getMidListByParentId(String parentId){
		// A null parentId never matches, so it always goes to the helper.
		if(parentId !=null && parentId.equals(curTopId)){
			return midList;
		}
		midList = connHelper.getCategorysById(parentId);
		return midList;
	}
	
	/**
	 * Always fetches, and stores the result so that getCurrentList returns this list until the
	 * next call.
	 */
	public List<Category> getLeafListByParenetId(String parentId){
		list = connHelper.getCategorysById(parentId);
		return list;
	}
	
	public List<Category> getCurrentList(){
		return list;
	}

	public Category getCategoryById(String categoryId){
		Category category = dao.getByArgs(categoryId);
		return category;
	}
}
