/*
 * Runs item searches through either a POI query helper or a list query helper and passes the
 * results to callbacks. doSearch and doAsyncSearch store the parameters and filters in fields and
 * start a SearchTask. The task chooses a helper by mode ("poi", "list", and anything else falls
 * back to poi), scans in the background, then hands the result to the POI or list callback before
 * calling onPostSearch. Tasks started by doSearch carry a fixed id and always deliver. Tasks
 * started by doAsyncSearch carry a timestamp id, and only the one matching currentId delivers, so
 * superseded searches are dropped. onPreSearch and onPostSearch are empty hooks.
 */
package com.taobao.mobile.taoaddictive.service;

import android.content.Context;
import android.os.AsyncTask;

import com.taobao.mobile.taoaddictive.entity.Auction;
import com.taobao.mobile.taoaddictive.entity.AuctionsPoi;
import com.taobao.mobile.taoaddictive.entity.FilterParams;
import com.taobao.mobile.taoaddictive.entity.SearchParams;
import com.taobao.mobile.taoaddictive.util.Log;
import com.taobao.mobile.taoaddictive.util.NetworkUtil;
import com.taobao.mobile.taoaddictive.webrpc.AbsConnectorHelper;
import com.taobao.mobile.taoaddictive.webrpc.ListQueryConnHelper;
import com.taobao.mobile.taoaddictive.webrpc.PoiQueryConnHelper;
import com.taobao.mobile.taoaddictive.webrpc.ResponseStatus;

import java.util.List;

public class SearchService{
	
	
	SearchParams mSearchParams;
	FilterParams mFilterParams;
	
	private PoiQueryConnHelper poiQueryHelper;
	private ListQueryConnHelper listQueryHelper;
	
	private PoisResultUpdateCallback poiResultCallback;
	private ListResultUpdateCallback listResultCallback;

	
	private boolean isAddressSuggestion = false;
	
	private Context mContext;

	public SearchService(Context context) {
		poiQueryHelper = new PoiQueryConnHelper(context);
		listQueryHelper = new ListQueryConnHelper(context);
		mContext = context;
	}
	
	public SearchService(Context context, PoisResultUpdateCallback pdc, ListResultUpdateCallback ldc){
		this(context);
		poiResultCallback = pdc;
		listResultCallback = ldc;
	}
	
	public interface PoisResultUpdateCallback {
		public void onPoiListResult(ResponseStatus rstatus, List<AuctionsPoi> poiList);
		public void onPoiDetailResult(ResponseStatus rstatus, AuctionsPoi vi);
	}
	
	public interface ListResultUpdateCallback {
		public void onListResult(ResponseStatus rstatus, List<Auction> aucList, boolean append, boolean hasMore);
	}
	
	public void setAddressSuggestion(boolean is){
		isAddressSuggestion = is;
	}
	
	public boolean isAddressSuggestion(){
		return isAddressSuggestion;
	}
	
	class SearchTask extends AsyncTask<SearchParams, Void, ResponseStatus>{

		SearchParams searchParams;

		final static String TID_SYNC = "id_sync";
		String tid;						// tid:   id_sync ; 	otherwise: time milli seconds
		
		boolean rtn = false;
		
		SearchTask(){
			tid = TID_SYNC;
		}
		
		SearchTask(String id){
			tid = id;
		}
		
		@Override
		protected void onPreExecute() {

			// Only tasks with the fixed id call onPreSearch. The mode check reads the stored
			// mSearchParams field, not the parameter passed to execute.
			if(tid.equals(TID_SYNC)){
				onPreSearch();
			}
			if(mSearchParams.mode.equals("poi")){
				poiQueryHelper.prepareApiProperty();
			}
		}

		@Override
		protected ResponseStatus doInBackground(SearchParams... params) {
			searchParams = params[0];
			
			AbsConnectorHelper connHelper;
			if(searchParams.mode.equals("poi")){
				connHelper = poiQueryHelper;
			}
			else if(searchParams.mode.equals("list")){
				connHelper = listQueryHelper;
			} 
			else{
				connHelper = poiQueryHelper;
			}
			connHelper.scan(searchParams, mFilterParams);
			
			// Async tasks also look up a name for the nearest POI. Its coordinates are multiplied
			// by 10 before being passed as the E6 values.
			if(!tid.equals(TID_SYNC)){
				AuctionsPoi poi = poiQueryHelper.getNearestPoi();
				poi.name = LocationService.getPoiName(mContext, poi.latitude * 10, poi.longitude * 10, poi.snippet);
			}
			return connHelper.getResponseStatus();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			
		}

		@Override
		protected void onPostExecute(ResponseStatus result) {
			// A timestamped task delivers only if no newer doAsyncSearch has replaced currentId
			// since it started.
			if(tid.equals(TID_SYNC) || checkIdentical(tid)){
				if(searchParams.mode.equals("poi")){
					if(poiResultCallback != null){
						// The detail callback is used only when distance equals
						// DISTANCE_POI_DETAIL. Any other distance goes to the list callback.
						if(mSearchParams.distance == SearchParams.DISTANCE_POI_DETAIL){
							poiResultCallback.onPoiDetailResult(result, poiQueryHelper.getNearestPoi());
						}
						else{
							poiResultCallback.onPoiListResult(result, poiQueryHelper.getPoiList());
						}
					}
				} else if(searchParams.mode.equals("list")){
					if(listResultCallback != null){
						boolean hasNext = false;
						List<Auction> lst = listQueryHelper.getAuctionsList();
						if(lst != null){
							if(lst.isEmpty()){
								hasNext = false;
							}
							else{
								// More results exist when the total exceeds the items before this
								// page plus this page's size. For example, page 2 with count 20
								// and 20 items gives 40, so a total of 50 means true and 40 means
								// false. A page number of 0 is treated as offset 0.
								if(listQueryHelper.getTotal() > (listQueryHelper.getPageNo() > 0 ? (listQueryHelper.getPageNo() -1) : 0 )*searchParams.count + lst.size()){
									hasNext = true;
								}
								else{
									hasNext = false;
								}
							}
						}
						listResultCallback.onListResult(result, lst, searchParams.appendlist, hasNext);
					}
				} else if(searchParams.mode.equals("category")){
				}

				onPostSearch(mSearchParams, result);
			}
		}
		
	}
	
	
	/**
	 * Returns without searching when there is no network (a toast is shown), the parameters are
	 * null, or posx plus posy is 0. Otherwise it resets to page 1 with no appending.
	 */
	public void doSearch(SearchParams searchParams, FilterParams filterParams){
		if(!NetworkUtil.checkNetworkAndToast(mContext))
			return;
		Log.d("", "searchService >> with SearchParams");
		if(searchParams == null || (searchParams.posx + searchParams.posy) == 0)
			return;
		
		mSearchParams = searchParams;
		mFilterParams = filterParams;
		mSearchParams.pageno = 1;
		mSearchParams.appendlist = false;
		new SearchTask().execute(searchParams);
	}
	
	private SearchTask lastSearch;
	
	private String currentId;
	
	/**
	 * Synchronized together with checkIdentical, so replacing currentId and checking it in
	 * onPostExecute do not interleave. The previous task and its helper request are cancelled
	 * first.
	 */
	public synchronized void doAsyncSearch(SearchParams searchParams , FilterParams filterParams){
		
		if(!NetworkUtil.checkNetworkAndToast(mContext))
			return;
		Log.d("", "searchService >> with SearchParams");
		if(searchParams == null || (searchParams.posx + searchParams.posy) == 0)
			return;
		
		if(lastSearch != null){
			lastSearch.cancel(true);
			poiQueryHelper.cancelProperty();
		}
		
		mSearchParams = searchParams;
		mFilterParams = filterParams;
		currentId = String.valueOf(System.currentTimeMillis());
		lastSearch = new SearchTask(currentId);
		lastSearch.execute(mSearchParams);
	}
	
	public void doSearch(FilterParams filterParams){
		
		if(!NetworkUtil.checkNetworkAndToast(mContext))
			return;
		Log.d("", "searchService >> no SearchParams");
		// Needs a stored search from an earlier call, and its position must not sum to 0.
		if(mSearchParams == null || (mSearchParams.posx + mSearchParams.posy) == 0)
			return;
		
		
		if(mSearchParams == null)
			return;
		
		// Repeats the stored search with its current page and append settings, and the filters
		// given.
		mFilterParams = filterParams;
		new SearchTask().execute(mSearchParams);
	}
	
	public SearchParams getCurrentSearchParams(){
		return mSearchParams;
	}
	
	public void onPreSearch(){
		
	}
	
	public void onPostSearch(SearchParams sp, ResponseStatus rstatus){
		
	}
	
	/**
	 * Compares against the id of the latest async search and is false for every older one.
	 */
	public synchronized boolean checkIdentical(String id){
		return id.equals(currentId) ? true : false;
	}
	
}
