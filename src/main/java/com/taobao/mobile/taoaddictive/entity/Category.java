/*
 * A category node parsed from JSON and passed between Android components as a Parcelable. Both
 * fill methods read the same four keys; one records failure in valueStatus, the other throws.
 */
package com.taobao.mobile.taoaddictive.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Category extends AbsEntity implements Parcelable {

	static final String JSON_KEY_CATID = "catId";
	static final String JSON_KEY_PARENT = "parentId";
	static final String JSON_KEY_NUM = "num";
	static final String JSON_KEY_LEAF = "leaf";
	static final String JSON_KEY_URL = "url";
	static final String JSON_KEY_NAME = "name";
	
	public String catId;
	public String parentId;
	public String name;
	public boolean leaf;
	/**
	 * Neither parsing nor parceling touches num, top or levelList; they keep their defaults unless
	 * set directly.
	 */
	public String num;
	public boolean top;
	
	public List<Category> levelList;
	
	
	public Category() {
		
	}
	
	@Override
	public void fillFromJSONObject(JSONObject jsono) {
		try {
			
			catId = jsono.getString(JSON_KEY_CATID);
			parentId = jsono.getString(JSON_KEY_PARENT);
			name = jsono.getString(JSON_KEY_NAME);
			leaf = jsono.getBoolean(JSON_KEY_LEAF);
			
			valueStatus = "correct";
			
			
		} catch (JSONException e) {
			valueStatus = "incorrect";
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike fillFromJSONObject, a failure here leaves valueStatus unchanged and the caller
	 * handles the exception.
	 */
	public void fillFromJSONObjectThrowable(JSONObject jsono) throws JSONException {
		catId = jsono.getString(JSON_KEY_CATID);
		parentId = jsono.getString(JSON_KEY_PARENT);
		name = jsono.getString(JSON_KEY_NAME);
		leaf = jsono.getBoolean(JSON_KEY_LEAF);
		
		valueStatus = "correct";
	}
	
	

	public static Category createFromJSONObject(JSONObject jsono) {
		
		Category cat = new Category();
		
		cat.fillFromJSONObject(jsono);
		
		return cat;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// Write order must match the read order in the Parcel constructor, and leaf travels as 1
		// or 0.
		dest.writeString(catId);
		dest.writeString(parentId);
		dest.writeString(name);
		dest.writeInt(leaf? 1 : 0);
	}
	
	public static final Parcelable.Creator<Category> CREATOR =
			new Parcelable.Creator<Category>() {
		
		@Override
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}
		
		@Override
		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
	
	private Category(Parcel in) {
		catId = in.readString();
		parentId = in.readString();
		name = in.readString();
		// Any value other than 1 reads back as false.
		leaf = (in.readInt() == 1);
		
	}
	
}
