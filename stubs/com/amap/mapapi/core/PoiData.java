/*
 * Part of the map SDK stand-in (stubs/): the small POI file (pois.tsv beside this class) that the
 * POI search, the geocoder and the location stand-in search in place of the map server.
 * Columns: id, title, address, latitude, longitude (degrees), type, city, district.
 */
package com.amap.mapapi.core;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoiData {
	private static List<PoiItem> all;

	public static synchronized List<PoiItem> all() {
		if (all == null) {
			List<PoiItem> list = new ArrayList<PoiItem>();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						PoiData.class.getResourceAsStream("pois.tsv"), "UTF-8"));
				String line;
				while ((line = in.readLine()) != null) {
					String[] f = line.split("\t");
					if (f.length < 8 || line.startsWith("#")) {
						continue;
					}
					PoiItem p = new PoiItem(f[0], new GeoPoint((int) (Double.parseDouble(f[3]) * 1E6),
							(int) (Double.parseDouble(f[4]) * 1E6)), f[1], f[2]);
					p.typeDes = f[5];
					p.city = f[6];
					p.district = f[7];
					list.add(p);
				}
				in.close();
			} catch (Exception e) {
				throw new IllegalStateException("pois.tsv unreadable", e);
			}
			all = Collections.unmodifiableList(list);
		}
		return all;
	}

	public static String typeOf(PoiItem p) {
		return p.typeDes;
	}

	public static String cityOf(PoiItem p) {
		return p.city;
	}

	public static String districtOf(PoiItem p) {
		return p.district;
	}

	/** Great-circle distance in metres. */
	public static double distance(GeoPoint a, GeoPoint b) {
		double lat1 = Math.toRadians(a.getLatitudeE6() / 1E6), lat2 = Math.toRadians(b.getLatitudeE6() / 1E6);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1E6);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** Sorts the list nearest to the centre first. */
	public static void sortByDistance(List<PoiItem> list, final GeoPoint centre) {
		Collections.sort(list, new Comparator<PoiItem>() {
			public int compare(PoiItem a, PoiItem b) {
				return Double.compare(distance(centre, a.getPoint()), distance(centre, b.getPoint()));
			}
		});
	}

	/** The POI nearest to the point, or null when none lies within maxMetres. */
	public static PoiItem nearest(GeoPoint point, double maxMetres) {
		PoiItem best = null;
		double bestD = maxMetres;
		for (PoiItem p : all()) {
			double d = distance(point, p.getPoint());
			if (d <= bestD) {
				best = p;
				bestD = d;
			}
		}
		return best;
	}
}
