/*
 * Stand-in for the map SDK's POI search (stubs/, not the SDK's code). The map server is out of
 * reach, so it searches the small POI file (core/pois.tsv): the query text in title or address,
 * the "|"-separated types, the city, and the bound around a point, nearest first.
 */
package com.amap.mapapi.poisearch;

import android.content.Context;
import android.text.TextUtils;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiData;
import com.amap.mapapi.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
	private final Query query;
	private SearchBound bound;
	private int pageSize = 20;

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public void setPageSize(int size) {
		pageSize = size;
	}

	public PoiPagedResult searchPOI() throws AMapException {
		if (query == null) {
			throw new AMapException("no query");
		}
		List<String> types = new ArrayList<String>();
		for (String t : (query.category == null ? "" : query.category).split("\\|")) {
			if (t.length() > 0) {
				types.add(t);
			}
		}
		String q = query.query == null ? "" : query.query.trim();
		List<PoiItem> found = new ArrayList<PoiItem>();
		for (PoiItem p : PoiData.all()) {
			if (q.length() > 0 && !p.getTitle().contains(q) && !p.getSnippet().contains(q)) {
				continue;
			}
			if (!types.isEmpty() && !types.contains(PoiData.typeOf(p))) {
				continue;
			}
			if (!TextUtils.isEmpty(query.city) && !PoiData.cityOf(p).startsWith(query.city)
					&& !query.city.startsWith(PoiData.cityOf(p))) {
				continue;
			}
			if (bound != null && PoiData.distance(bound.center, p.getPoint()) > bound.radius) {
				continue;
			}
			found.add(p);
		}
		if (bound != null) {
			PoiData.sortByDistance(found, bound.center);
		}
		return new PoiPagedResult(found, Math.max(1, pageSize));
	}

	public static class Query {
		final String query;
		final String category;
		final String city;

		public Query(String query, String category) {
			this(query, category, null);
		}

		public Query(String query, String category, String city) {
			this.query = query;
			this.category = category;
			this.city = city;
		}
	}

	public static class SearchBound {
		final GeoPoint center;
		final int radius;

		public SearchBound(GeoPoint center, int radiusInMeters) {
			this.center = center;
			this.radius = radiusInMeters;
		}
	}
}
