/*
 * Stand-in for the map SDK's paged POI result (stubs/, not the SDK's code).
 */
package com.amap.mapapi.poisearch;

import com.amap.mapapi.core.AMapException;
import com.amap.mapapi.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiPagedResult {
	private final List<PoiItem> items;
	private final int pageSize;

	PoiPagedResult(List<PoiItem> items, int pageSize) {
		this.items = items;
		this.pageSize = pageSize;
	}

	public int getPageCount() {
		return (items.size() + pageSize - 1) / pageSize;
	}

	/** Pages count from 1. */
	public List<PoiItem> getPage(int page) throws AMapException {
		if (page < 1 || page > getPageCount()) {
			throw new AMapException("page out of range: " + page);
		}
		int from = (page - 1) * pageSize;
		return new ArrayList<PoiItem>(items.subList(from, Math.min(items.size(), from + pageSize)));
	}
}
