/*
 * Stand-in for the map SDK's PoiItem (stubs/, not the SDK's code): an OverlayItem with an id.
 */
package com.amap.mapapi.core;

public class PoiItem extends OverlayItem {
	private final String mId;
	String typeDes = "";
	String city = "";
	String district = "";

	public PoiItem(String id, GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
		mId = id;
	}

	public String getPoiId() {
		return mId;
	}
}
