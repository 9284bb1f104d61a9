/*
 * Draws one marker at the user's current location on the map, or nothing when no point was given.
 */
package com.taobao.mobile.taoaddictive.entity.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapView;
import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.util.Log;

public class CurLocationOverlay extends ItemizedOverlay<OverlayItem> {

	private Drawable mMarker;
	protected Context mContext;

	private OverlayItem curLocOverlay;

	private GeoPoint mLocPoint;

	/**
	 * populate runs after mLocPoint is set because size and createItem both read it.
	 */
	public CurLocationOverlay(Context context, GeoPoint locPoint) {
		super(boundCenter(context.getResources().getDrawable(
				R.drawable.ic_loc_point_cur)));
		mContext = context;
		mMarker = boundCenter(context.getResources().getDrawable(
				R.drawable.ic_loc_point_cur));
		mLocPoint = locPoint;
		populate();
		Log.w("overlayDraw", "finish draw");
	}

	@Override
	protected OverlayItem createItem(int i) {
		// The item is created once and cached, so later changes to the location need a new
		// overlay.
		if (curLocOverlay == null) {
			String title = "我的位置";
			String snippet = "";
			curLocOverlay = new OverlayItem(mLocPoint, title, snippet);
		}
		return curLocOverlay;
	}

	@Override
	public int size() {
		// Reporting 0 items for a null point keeps createItem from being asked for an item with no
		// location.
		if (mLocPoint != null) {
			return 1;
		}
		return 0;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		boundCenterBottom(mMarker);
	}

}
