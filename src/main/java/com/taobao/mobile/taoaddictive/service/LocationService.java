/*
 * Obtains a single location fix through AliLocationManager and turns it into readable text with
 * AMap geocoding and POI search. getCurrentLocation starts a LocationTask. onPreExecute prepares
 * the shared static manager and points the shared listener at that task. doInBackground requests a
 * fix and blocks on sLock until the listener clears the task's waiting flag, then builds an
 * address string and appends the nearest POI title. The manager, listener, sLocationObtained and
 * poiName are static, so the listener reports only to the task that most recently ran
 * onPreExecute.
 */
package com.taobao.mobile.taoaddictive.service;

import android.content.Context;
import android.koubei.Build;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.aliyun.map.location.AliLocation;
import com.aliyun.map.location.AliLocationManager;
import com.aliyun.map.location.GeoTool;
import com.aliyun.map.location.IAliLocationListener;
import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.geocoder.Geocoder;
import com.amap.mapapi.poisearch.PoiPagedResult;
import com.amap.mapapi.poisearch.PoiSearch;
import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.util.Constants;
import com.taobao.mobile.taoaddictive.util.Log;

import java.util.List;

public class LocationService {
	
	public static final String REG_NAME = "TaoShangYin";
	
	private static final String TAG = "locationServie";
	
	private static AliLocationManager sLbsManager = null ;
	
	private static SpyAliLocListener sLocListener = null;
	
	/**
	 * Written by the listener and read by the task after its wait ends.
	 */
	private static boolean sLocationObtained = false;

	private static final Object sLock = new Object();

	
	public interface ILocatedCallback {
		void onLocated(Location loc, String locStr, String poiName);
	}
	
	/**
	 * The manager is created, registered and given a 5000 ms timeout only once, but start is
	 * called on every prepare.
	 */
	public static void prepare(Context context){
		if (sLbsManager == null ){
			sLbsManager = new AliLocationManager(context);
			sLbsManager.register(REG_NAME);
			sLbsManager.setTimeOut(5000);
		}
		if(sLocListener == null){
			sLocListener = new SpyAliLocListener();
		}
		
		sLbsManager.start();
	}
	
	public static void getCurrentLocation(Context ctx, ILocatedCallback cb){
		new LocationTask(ctx, cb).execute();
	}
	
	public static String getLocationName(Context context, Location loc){
		// Ignores loc and always returns the unknown-location string resource.
		String locName = context.getString(R.string.common_str_unknow);
		return locName;
	}
	
	public static String getLocationFeatureName(Context context, Location loc) throws AMapException {
		if (loc == null){
			return context.getString(R.string.common_str_unknow);
		} else {
			// Builds "locality-sublocality-feature" from the first geocoder match, for example
			// "A-B-C". A null part is appended by StringBuilder as the text "null".
			StringBuilder buf = new StringBuilder();
			Geocoder geoder = new Geocoder(context);
			List<Address> pointList = geoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
			if (pointList != null && !pointList.isEmpty()) {
				Address addr = pointList.get(0);
				buf.append(addr.getLocality()).append("-");
				buf.append(addr.getSubLocality()).append("-");
				buf.append(addr.getFeatureName());
				Log.d(TAG, "location : " + buf.toString());
				return buf.toString();
			} else {
				// Throwing here lets getLocationString_new keep its unknown default and skip the
				// POI step.
				throw new AMapException("Point not found!");
			}
		}
	}
	
	static class LocationTask extends AsyncTask<Void, String, String> {
		
		Context context;
		
		ILocatedCallback callback;
		
		Location loc;
		
		boolean waiting = false;
		
		public LocationTask(Context ctx, ILocatedCallback cb) {
			this.context = ctx;
			this.callback = cb;
		}
		
		
		
		@Override
		protected void onPreExecute() {
			LocationService.prepare(this.context.getApplicationContext());
			// This must happen before doInBackground requests the fix. Otherwise the listener's
			// callback would update and wake a different task.
			sLocListener.host = this;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			
		}

		@Override
		protected String doInBackground(Void... params) {
			String locStr = context.getString(R.string.common_str_unknow);
			
			// The flag is set before the request so that a callback arriving quickly, which clears
			// it, is not overwritten afterwards.
			waiting = true;
			sLbsManager.getCurrentLocation(sLocListener);
			// The loop rechecks waiting after each wake-up, and under the lock before waiting, so a
			// callback between the two checks is not missed. An interrupt is logged and the wait
			// resumes.
			while (waiting) {
				try {
					synchronized (sLock) {
						if (waiting)
							sLock.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// loc is assigned only on a successful fix, so it is read only when this flag is set.
			if(sLocationObtained){
				
				String nowCity = null;
				// Coordinates are passed as integer microdegrees, for example a latitude of 30.25
				// becomes 30250000. The city is left empty at first and filled in by the second
				// call once GeoTool finds one.
				Build.setClientCity(context, "", "", (int)(loc.getLatitude()*1E6), (int)(loc.getLongitude()*1E6));
				boolean hasCity = GeoTool.getCity(loc);
				if(hasCity){
					// Reads the city name that GeoTool.getCity left in the location's extras under
					// the key "oneCityName".
					nowCity = String.valueOf(loc.getExtras().get("oneCityName"));
					
					Log.d(TAG, "location : city > " + nowCity);
					Build.setClientCity(context, "", nowCity, (int)(loc.getLatitude()*1E6), (int)(loc.getLongitude()*1E6));
					
					Constants.cityInSight = nowCity;
				} 
				locStr = getLocationString(context, nowCity, loc);
			}
			return locStr;
		}

		@Override
		protected void onPostExecute(String result) {
			if(callback != null){
				// poiName is the static field set by getLocationPoiName during getLocationString,
				// so it can be null or left over from an earlier lookup.
				callback.onLocated(loc, result, poiName);
			}
		}
		
	}
	
	
	public static class SpyAliLocListener implements IAliLocationListener {

		LocationTask host;
		
		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, "locationChanged" + " location=" + location);
			
			// Reset on every callback so that a null or failed fix reports as not obtained.
			sLocationObtained = false;
			// 准确度高的放入经纬度
			if (location != null) {
				// Only a fix with errno 0 is kept. The manager is stopped only after such a fix.
				if (((AliLocation) location).getErrno() == 0) {
					synchronized (sLock) {						
						host.loc= location;
						sLocationObtained = true;
					}
					sLbsManager.stop();
				}
			}
			// The waiting flag is cleared and all waiters are notified on every callback, whether
			// or not the fix succeeded, so the blocked task always resumes.
			synchronized (sLock) {
				// 唤醒.
				host.waiting = false;
				sLock.notifyAll();
				
			}
		}
	}
	
	
	/*****  POI *****/
	private static String poiName;
	
	/**
	 * Keyword search for the snippet within a radius of 150 around the point, with one result per
	 * page. It returns the first title, or "" when nothing is found or the search throws.
	 */
	public static String getPoiName(Context context, int latE6, int lonE6, String snippet){
		String name = "";
		String type = "";
		PoiSearch search = new PoiSearch(context, new PoiSearch.Query(snippet, type));
		search.setBound(new PoiSearch.SearchBound(new GeoPoint(latE6, lonE6), 150));
		search.setPageSize(1);
		try {
			PoiPagedResult searchResult = search.searchPOI();
			if(searchResult != null && searchResult.getPageCount() > 0){
				List<PoiItem> items = searchResult.getPage(1);
				if(items != null && !items.isEmpty()){
					name = items.get(0).getTitle();
				}
			}
		} catch (AMapException e) {
			e.printStackTrace();
		}
		return name;
	}
	
	public static String getLocationPoiName(Context context, String cityName, Location loc ){
		String poiName = null;
		// Searches with an empty keyword within 100 of the location, limited to cityName when one
		// is given. As a side effect, the first title is also stored in the static poiName.
		// Returns null when there is no match.
		PoiPagedResult result = getPoiPageResultByNameInCity(context, "", cityName, 1, new GeoPoint((int)(loc.getLatitude()* 1e6), (int)(loc.getLongitude()* 1e6)), 100);
		
		if(result != null ){
			if( result.getPageCount() > 0){
				List<PoiItem> items;
				try {
					items = result.getPage(1);
					if(!items.isEmpty()){
						PoiItem locItem = items.get(0);
						poiName  = poiName = locItem.getTitle();
						LocationService.poiName = poiName;
					}
				} catch (AMapException e) {
					e.printStackTrace();
				}
			}
		}
		
		return poiName;
	}
	
	/**
	 * 根据地点名称和地点 关键字搜索POI（从AMap）
	 * @param context
	 * @param auctionAddress
	 * @param cityName
	 */
	public static PoiPagedResult getPoiPageResultByNameInCity(Context context, String auctionAddress, String cityName, int resultPageSize, GeoPoint geop, int distance){
		
		// A fixed list of classification names separated by "|", passed as the search type filter.
		String classifications = "商务住宅|科教文化服务|政府机构及社会团体|";
		PoiSearch search;
		// With an empty city name the query is built without a city, so it is not limited to one.
		if(TextUtils.isEmpty(cityName)){
			search = new PoiSearch(context, new PoiSearch.Query(auctionAddress, classifications));
		}
		else{
			search = new PoiSearch(context, new PoiSearch.Query(auctionAddress, classifications, cityName));
		}
		
		if(geop != null){
			PoiSearch.SearchBound searchBound = new PoiSearch.SearchBound(geop, distance);
			search.setBound(searchBound);
		}
		
		
		// A non-positive page size becomes 1, for example 0 gives 1.
		int pageSize = (resultPageSize > 0)?resultPageSize:1;
		search.setPageSize(pageSize);

		// Stays null if the search throws, so callers must check for null.
		PoiPagedResult searchResult = null;
		try {
			searchResult = search.searchPOI();
		} catch (AMapException e) {
			e.printStackTrace();
		}
		return searchResult;
	}
	
	public static PoiPagedResult getPoiPageResultByNameInCity(Context context, String auctionAddress, String cityName){
		
		// Defaults to 10 results per page and no geographic bound.
		return getPoiPageResultByNameInCity(context, auctionAddress, cityName, 10, null, 0);
	}

	/**
	 * 根据Location对象，获取中文地址
	 * @param context
	 * @param location
	 * @return
	 */
	public static String getLocationString(Context context, String city, Location location){
		return getLocationString_new(context, city, location);
	}
	
	
	public static String getLocationString_new(Context context, String city, Location location){
		
		// Starts as the unknown string. The geocoded address replaces it, and a found POI title is
		// appended, for example "A-B-C-Title". An AMapException from geocoding leaves the unknown
		// string and skips the POI lookup.
		String retStr = context.getString(R.string.common_str_unknow);
		
		try {
			retStr = getLocationFeatureName(context, location);
			
			String locPoi = getLocationPoiName(context, city, location);
			if(!TextUtils.isEmpty(locPoi)){
				retStr += "-"+ locPoi;
			}
		} catch (AMapException e) {
			e.printStackTrace();
		}
		return retStr;
	}
	
	
	/**
	 * 按名称在城市内搜索POI，RETURN THE FIRST ONE
	 * @param name
	 * @param cityName
	 * @return if not found, return null
	 */
	public static PoiItem getPoiItemByNameInCity(Context context, String name, String cityName){
		PoiItem rtn = null;
		PoiSearch.Query query = new PoiSearch.Query(name, "", cityName);
		PoiSearch search = new PoiSearch(context, query);
		// Ten results are requested, but only the first is returned.
		search.setPageSize(10);
		try {
			PoiPagedResult poiResult = search.searchPOI();
			if(poiResult != null && poiResult.getPageCount() > 0){
				List<PoiItem> lst = poiResult.getPage(1);
				if(!lst.isEmpty()){
					rtn = lst.get(0);
				}
			}
		} catch (AMapException e) {
			e.printStackTrace();
		}
		return rtn;
	}
}
