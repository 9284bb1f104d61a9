/*
 * Stand-in for the map SDK's Projection (stubs/, not the SDK's code): screen pixels to points and
 * back, Web Mercator scale (256-pixel tiles) around the map centre.
 */
package com.amap.mapapi.map;

import android.graphics.Point;

import com.amap.mapapi.core.GeoPoint;

public class Projection {
	private final MapView map;

	Projection(MapView map) {
		this.map = map;
	}

	/** Degrees of longitude per pixel at the current zoom. */
	private double lonPerPixel() {
		return 360.0 / (256.0 * Math.pow(2, map.getZoomLevel()));
	}

	private double latPerPixel() {
		return lonPerPixel() * Math.cos(Math.toRadians(map.getMapCenter().getLatitudeE6() / 1E6));
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = map.getMapCenter();
		double lat = c.getLatitudeE6() / 1E6 - (y - map.getHeight() / 2.0) * latPerPixel();
		double lon = c.getLongitudeE6() / 1E6 + (x - map.getWidth() / 2.0) * lonPerPixel();
		return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
	}

	public Point toPixels(GeoPoint p, Point out) {
		GeoPoint c = map.getMapCenter();
		if (out == null) {
			out = new Point();
		}
		out.x = (int) Math.round(map.getWidth() / 2.0
				+ (p.getLongitudeE6() - c.getLongitudeE6()) / 1E6 / lonPerPixel());
		out.y = (int) Math.round(map.getHeight() / 2.0
				- (p.getLatitudeE6() - c.getLatitudeE6()) / 1E6 / latPerPixel());
		return out;
	}
}
