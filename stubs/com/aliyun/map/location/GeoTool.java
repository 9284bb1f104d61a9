/*
 * Stand-in for the location SDK's GeoTool (stubs/, not the SDK's code): finds the city of a
 * location from the nearest place (within 50 km) of the map stand-in's POI file and puts it in the
 * location's extras as "oneCityName".
 */
package com.aliyun.map.location;

import android.location.Location;
import android.os.Bundle;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiData;
import com.amap.mapapi.core.PoiItem;

public class GeoTool {
	public static boolean getCity(Location loc) {
		if (loc == null) {
			return false;
		}
		PoiItem p = PoiData.nearest(new GeoPoint((int) (loc.getLatitude() * 1E6),
				(int) (loc.getLongitude() * 1E6)), 50000);
		if (p == null) {
			return false;
		}
		Bundle extras = loc.getExtras() != null ? loc.getExtras() : new Bundle();
		extras.putString("oneCityName", PoiData.cityOf(p));
		loc.setExtras(extras);
		return true;
	}
}
