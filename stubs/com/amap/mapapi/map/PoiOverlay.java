/*
 * Stand-in for the map SDK's PoiOverlay (stubs/, not the SDK's code): markers for POIs, a tap
 * opens the item's popup view on the map, a tap beside the markers closes it.
 */
package com.amap.mapapi.map;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;

import java.util.List;

public class PoiOverlay extends ItemizedOverlay<PoiItem> {
	private final List<PoiItem> poiItems;
	private MapView mapView;
	private View popup;

	public PoiOverlay(Drawable defaultMarker, List<PoiItem> items) {
		super(defaultMarker);
		poiItems = items;
		populate();
	}

	@Override
	protected PoiItem createItem(int i) {
		return poiItems.get(i);
	}

	@Override
	public int size() {
		return poiItems == null ? 0 : poiItems.size();
	}

	public void addToMap(MapView mapView) {
		this.mapView = mapView;
		mapView.getOverlays().add(this);
		mapView.invalidate();
	}

	public boolean removeFromMap() {
		closePopupWindow();
		boolean removed = mapView != null && mapView.getOverlays().remove(this);
		if (mapView != null) {
			mapView.invalidate();
		}
		return removed;
	}

	@Override
	protected boolean onTap(int index) {
		return showPopupWindow(index);
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		boolean hit = super.onTap(p, mapView);
		if (!hit && popup != null) {
			closePopupWindow();
		}
		return hit;
	}

	public boolean showPopupWindow(int index) {
		PoiItem item = getItem(index);
		if (item == null || mapView == null) {
			return false;
		}
		View view = getPopupView(item);
		if (view == null) {
			return false;
		}
		if (popup != null && popup != view) {
			mapView.removeView(popup);
		}
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		view.setBackground(getPopupBackground());
		MapView.LayoutParams lp = getLayoutParam(index);
		if (lp == null) {
			lp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
					MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), 0, 0, 81);
		}
		mapView.addView(view, lp);
		popup = view;
		return true;
	}

	public void closePopupWindow() {
		if (popup != null && mapView != null) {
			mapView.removeView(popup);
		}
		popup = null;
	}

	protected View getPopupView(PoiItem item) {
		TextView tv = new TextView(mapView.getContext());
		tv.setText(item.getTitle());
		return tv;
	}

	/** No placement of its own: the popup sits on the item's point unless a subclass says. */
	protected MapView.LayoutParams getLayoutParam(int index) {
		return null;
	}

	protected Drawable getPopupBackground() {
		return null;
	}
}
