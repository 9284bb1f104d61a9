/*
 * Represents one purchased item parsed from JSON. fillFromJSONObject copies a fixed subset of keys
 * into public fields and sets status. createFromJSONObject wraps that for a single object.
 * createListFromJSONArray builds a list from an array and hands each new item to an optional
 * callback.
 */
package com.taobao.mobile.taoaddictive.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于描述淘宝宝贝信息
 *
 */
public class Auction extends AbsEntity{

	public static final String JSON_KEY_AUCTION_ID = "auction_id";
	
	public static final String JSON_KEY_PIC_URL = "pict_url";
	
	public static final String JSON_KEY_TITLE = "title";
	
	public static final String JSON_KEY_BUY_PRICE = "buy_price";
	
	public static final String JSON_KEY_BUY_AMOUNT = "buy_amount";
	
	public static final String JSON_KEY_USER_ID = "user_id";
	
	public static final String JSON_KEY_BUYER_ID = "buyer_id";
	
	public static final String JSON_KEY_BUYER_SEX = "buyer_sex";
	
	public static final String JSON_KEY_BUYER_AGE = "buyer_age";
	
	public static final String JSON_KEY_BUYER_NAME = "buyer_name";
	
	public static final String JSON_KEY_ADDRESS = "address";
	
	public static final String JSON_KEY_POS_X = "pos_x";
	
	public static final String JSON_KEY_POS_Y = "pos_y";
	
	public static final String JSON_KEY_CATEGORY = "category";
	
	public static final String JSON_KEY_MAIN_CATEGORY = "main_category";
	
	public static final String JSON_KEY_BUYER_SIGN = "buyer_sign";
	
	/**
	 * 购买时间
	 */
	public static final String JSON_KEY_BUY_TIME = "buy_time";
	/**
	 * 宝贝id（非淘宝的auctionid）
	 */
	public static final String JSON_KEY_ID = "id";

	public String id;
	/**
	 * 淘宝宝贝id
	 */
	public String auctionId;
	
	public String picUrl;
	

	public String title;
	
	public double buyPrice;

	public String userId;
	
	public String buyerId;
	
	public int buyerSex;
	
	public int buyerAge;
	
	public String buyerName;
	
	public String address;
	
	public long posX;
	
	public long posY;
	
	public int category;
	
	public int mainCategory;
	
	public int buyerSign;
	
	public String buyTime;
	
	public int last = -1;
	
	/**
	 * fillFromJSONObject never reads JSON_KEY_BUY_AMOUNT, so parsing leaves this at 1.
	 */
	public double buyAmount = 1d;
	
	//用于标识自己的状态，“correct”表示最终解析成功，各字段可用，“unassigned”表示尚未解析，“incorrect”表示解析出错
	public String status = "unassigned";

	@Override
	public void fillFromJSONObject(JSONObject jsono) {
		
		// Only eight keys are read. The first missing or non-convertible one throws and status
		// becomes "incorrect", while fields assigned before it keep their values.
		try {
			auctionId = jsono.getString(JSON_KEY_AUCTION_ID);
			title = jsono.getString(JSON_KEY_TITLE);
			picUrl = jsono.getString(JSON_KEY_PIC_URL);
			buyPrice = jsono.getDouble(JSON_KEY_BUY_PRICE);
			buyerSex = jsono.getInt(JSON_KEY_BUYER_SEX);
			address = jsono.getString(JSON_KEY_ADDRESS);
			posX = jsono.getLong(JSON_KEY_POS_X);
			posY = jsono.getLong(JSON_KEY_POS_Y);
			
			status = "correct";
			
			
		} catch (JSONException e) {
			
			status = "incorrect";
			e.printStackTrace();
		}
		
		
	}
	
	public static Auction createFromJSONObject(JSONObject jsono) {
		Auction info = new Auction();
		info.fillFromJSONObject(jsono);
		return info;
	}
	
	/*
	 * 支持创建时对每一个auction作一次操作callback
	 */
	public static List<Auction> createListFromJSONArray(JSONArray jsona, ItemCreateCallback<?> callback) {
		
		List<Auction> list = null;
		// A null or empty array returns null rather than an empty list, so callers must check for
		// null.
		if (jsona != null && jsona.length() > 0) {
			
			final int count = jsona.length();
			
			list = new ArrayList<Auction>();
			
			for (int i=0; i<count; i++) {
				
				try {
					// An element that is not a JSON object is skipped. An object with bad fields
					// is still added, marked "incorrect", and still passed to the callback.
					Auction auc = Auction.createFromJSONObject(jsona.getJSONObject(i));
					list.add(auc);
					
					if (callback != null) {
						// The callback's return value is ignored.
						callback.createWithAuction(auc);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
			}
			
		}
		
		return list;
	}
	
	/**
	 * 用于解析json一项时对Auction的处理
	 *
	 * @param <T>
	 */
	public static interface ItemCreateCallback <T> {
		T createWithAuction(Auction auc);
	}
	
}
