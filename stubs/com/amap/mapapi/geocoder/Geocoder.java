/*
 * Stand-in for the map SDK's geocoder (stubs/, not the SDK's code). Reverse geocoding finds the
 * nearest places of the small POI file (core/pois.tsv) within 5 km: city as locality, district as
 * sub-locality, the place's title as feature name.
 */
package com.amap.mapapi.geocoder;

import android.content.Context;
import android.location.Address;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiData;
import com.amap.mapapi.core.PoiItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Geocoder {
	static final double MAX_METRES = 5000;

	public Geocoder(Context context) {
	}

	public List<Address> getFromLocation(double latitude, double longitude, int maxResults)
			throws AMapException {
		GeoPoint point = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
		List<PoiItem> near = new ArrayList<PoiItem>();
		for (PoiItem p : PoiData.all()) {
			if (PoiData.distance(point, p.getPoint()) <= MAX_METRES) {
				near.add(p);
			}
		}
		PoiData.sortByDistance(near, point);
		List<Address> result = new ArrayList<Address>();
		for (int i = 0; i < near.size() && i < maxResults; i++) {
			PoiItem p = near.get(i);
			Address a = new Address(Locale.CHINA);
			a.setLocality(PoiData.cityOf(p));
			a.setSubLocality(PoiData.districtOf(p));
			a.setFeatureName(p.getTitle());
			a.setLatitude(p.getPoint().getLatitudeE6() / 1E6);
			a.setLongitude(p.getPoint().getLongitudeE6() / 1E6);
			result.add(a);
		}
		return result;
	}
}
