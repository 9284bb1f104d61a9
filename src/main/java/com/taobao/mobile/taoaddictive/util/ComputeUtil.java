/*
 * Haversine great-circle distance on a sphere of radius 6378137 m; one degree of latitude along a
 * meridian gives 0.017453 rad × 6378137 ≈ 111319 m.
 */
package com.taobao.mobile.taoaddictive.util;

public class ComputeUtil {
	private static final double EARTH_RADIUS = 6378137;// 地球半径(米)

	/**
	 * 两个经纬度(度)之间的距离, 单位米
	 */
	public static double gps2m(double lat1, double lon1, double lat2, double lon2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lon1) - Math.toRadians(lon2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		return s * EARTH_RADIUS;
	}
}
