/*
 * Stand-in for the map SDK's MapController (stubs/, not the SDK's code): moves and zooms the map
 * at once; a Runnable given to animateTo runs on the UI thread after the move.
 */
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void setCenter(GeoPoint point) {
		map.moveTo(point);
	}

	public void animateTo(GeoPoint point) {
		map.moveTo(point);
	}

	public void animateTo(GeoPoint point, Runnable after) {
		map.moveTo(point);
		if (after != null) {
			map.post(after);
		}
	}

	public int setZoom(int level) {
		return map.zoomTo(level);
	}
}
