/*
 * Models a map point parsed from JSON, optionally with purchase statistics. fillFromJSONObject
 * reads the position and snippet, then separately tries the statistics block, splitting the gender
 * ratio into counts and parsing the item list. fillBaseFromJSONObject reads only the position
 * part. createListFromJSONArray builds points with the base parse only, so isRich stays false for
 * them.
 */
package com.taobao.mobile.taoaddictive.entity;

import com.amap.mapapi.core.GeoPoint;
import com.taobao.mobile.taoaddictive.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次guess请求，返回后分析出来的poi信息
 *
 */
public class AuctionsPoi extends AbsEntity{
	
	static boolean SHOW_LOG = false;
	
	
	public int total;
	public String genderRate;
	public String avgAge;
	public double amount;
	public List<Auction> aucList;
	
	public int longitude;
	public int latitude;
	public String snippet;
	public String name;
	
	final String JSON_KEY_NAME = "poiName";
	final String JSON_KEY_SNIPPET = "snippet";
	final String JSON_KEY_TOTAL = "total";
	final String JSON_KEY_AMOUNT = "amount";
	final String JSON_KEY_GENDER_RATE = "gender";
	final String JSON_KEY_AVGAGE = "avgage";
	final String JSON_KEY_LATITUDE = "pos_y";
	final String JSON_KEY_LONGITUDE = "pos_x";
	final String JSON_KEY_AUCTIONS = "items";
	
	/**
	 * 标识该poi是否包含了purchase的信息，
	 * 当且仅当jsono中包含了total,gender,avgage,items字段时为true
	 * 
	 */
	public boolean isRich = false;
	
	public int[] genderCount;
	
	/**
	 * 坐标id = 纬度-经度
	 * @return
	 */
	public String getId() {
		// Latitude comes first, e.g. latitude 3000 and longitude 12000 give "3000-12000".
		return latitude + "-" + longitude;
	}
	
	public GeoPoint getGeoPoint() {
		// Stored coordinates are multiplied by 10 for the point, so a latitude of 3100000 becomes
		// 31000000.
		return new GeoPoint(latitude * 10, longitude * 10);
	}
	
	public AuctionsPoi() {
		
		// total stays -1 until the statistics block supplies it.
		total = -1;
	}
	
	@Override
	public void fillFromJSONObject(JSONObject jsono) {
		
		try {
			longitude = jsono.getInt(JSON_KEY_LONGITUDE);
			latitude = jsono.getInt(JSON_KEY_LATITUDE);
			snippet = jsono.getString(JSON_KEY_SNIPPET);
			
			valueStatus = "correct";
			
		} catch (JSONException e) {
			Log.d(getClass().getName(), e.getMessage());
			
			valueStatus = "incorrect";
		}
		
		// This block runs even when the base block failed. Any missing statistics key, including
		// items, leaves isRich false, though fields assigned before the failure stay set.
		try {

			total = jsono.getInt(JSON_KEY_TOTAL);
			genderRate = jsono.getString(JSON_KEY_GENDER_RATE);
			countGender(genderRate, total);
			avgAge = jsono.getString(JSON_KEY_AVGAGE);
			
			aucList = Auction.createListFromJSONArray(jsono.getJSONArray(JSON_KEY_AUCTIONS), null);
			
			isRich = true;
		}
		catch (JSONException e) {
			if (SHOW_LOG) {
				Log.d(getClass().getName(), e.getMessage());
			}
			
			isRich = false;
		}
		
	}
	
	private void countGender(String genderRate, int total) {
		
		// The ratio is colon-separated. For example, "3:1" with total 10 gives male 3*10/4 = 7
		// (integral part) and female 10-7 = 3, while "0:0" splits the total in half, so 10 gives 5
		// and 5. Non-numeric parts leave genderCount null.
		String[] strs = genderRate.split("\\:");
		
		try {
			
			BigDecimal bigTotal = new BigDecimal(total);
			BigDecimal male = new BigDecimal(strs[0]);
			BigDecimal female = new BigDecimal(strs[1]);
			
			BigDecimal overall = male.add(female);
			
			BigDecimal maleCount, femaleCount;
			
			if (overall.equals(BigDecimal.ZERO)) {
				maleCount = bigTotal.divideToIntegralValue(new BigDecimal(2));
			}
			else {
				maleCount = male.multiply(bigTotal).divideToIntegralValue(overall);
			}
			
			femaleCount = bigTotal.subtract(maleCount);
			
			genderCount = new int[]{maleCount.intValue(), femaleCount.intValue()};
		}
		catch (ArithmeticException aex) {
			genderCount = null;
		}
		catch (NumberFormatException ne) {
			genderCount = null;
		}
		
	}
	
	public void fillBaseFromJSONObject(JSONObject jsono) {
		
		try {
			longitude = jsono.getInt(JSON_KEY_LONGITUDE);
			latitude = jsono.getInt(JSON_KEY_LATITUDE);
			snippet = jsono.getString(JSON_KEY_SNIPPET);
			
			valueStatus = "correct";
			
		} catch (JSONException e) {
			
			if (SHOW_LOG) {
				Log.d(getClass().getName(), e.getMessage());
			}
			
			valueStatus = "incorrect";
		}

	}
	
	public static interface ItemCreateCallback<T> {
		T createWithAuction(AuctionsPoi poi, int iter);
	}
	
	public static List<AuctionsPoi> createListFromJSONArray(JSONArray jsona, ItemCreateCallback<?> c) {
		
		List<AuctionsPoi> poiList = null;
		
		if (jsona != null && jsona.length() > 0) {
			poiList = new ArrayList<AuctionsPoi>();
			// Only the base fields are parsed here. The callback receives each point and its array
			// index before the point is added, and a non-object element is skipped.
			for (int i=0; i<jsona.length(); i++) {
				try {
					JSONObject jsono = jsona.getJSONObject(i);
					AuctionsPoi poi = new AuctionsPoi();
					poi.fillBaseFromJSONObject(jsono);
					
					if (c != null) {
						c.createWithAuction(poi, i);
					}
					
					poiList.add(poi);
				}
				catch (JSONException e) {
					if (SHOW_LOG) {
						Log.d(AuctionsPoi.class.getName(), e.getMessage());
					}
				}
				
				
			}//for
		}
		// The result is null for a null or empty array.
		return poiList;
	}
	
}
