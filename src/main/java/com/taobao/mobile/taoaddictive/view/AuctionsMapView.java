/*
 * Map-mode view around a MapView: it draws the current location, overlays auction POIs, shows a
 * swipeable preview of a tapped POI's auctions, and reports gestures and button taps to one
 * OnMapActionListener. setCenter records myLocation, which the preview adapter later uses for
 * distances, so it should run before POIs are tapped. setPoiItems replaces the POI overlay and
 * hides any open preview. Coordinates go out as integer E6 values, which are degrees times one
 * million.
 */
package com.taobao.mobile.taoaddictive.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.adapter.AuctionsPreviewAdapter;
import com.taobao.mobile.taoaddictive.entity.AuctionsPoi;
import com.taobao.mobile.taoaddictive.entity.map.AuctionsPoiItem;
import com.taobao.mobile.taoaddictive.entity.map.AuctionsPoiOverlay;
import com.taobao.mobile.taoaddictive.entity.map.AuctionsPoiOverlay.OnPoiPopupClickListener;
import com.taobao.mobile.taoaddictive.entity.map.AuctionsPoiOverlay.OnPopupChangeListener;
import com.taobao.mobile.taoaddictive.entity.map.CurLocationOverlay;
import com.taobao.mobile.taoaddictive.util.ComputeUtil;
import com.taobao.mobile.taoaddictive.view.widget.PageGallery;

import java.util.List;

/**
 * 地图模式: 地图, POI 上的宝贝预览, 重新定位和范围搜索按钮
 */
public class AuctionsMapView extends FrameLayout {

	/**
	 * Callbacks from the map; each is skipped while no listener is set. Latitude and longitude
	 * arrive as E6 integers, so 30.5 degrees arrives as 30500000.
	 */
	public interface OnMapActionListener {
		void onScopeMoved();

		void onPoiItemPopup(AuctionsPoi poi);

		void onPointLongClick(int latE6, int lonE6);

		void onScopeSearchClick(int latE6, int lonE6);
	}

	private MapView mapView;
	private PageGallery gallery;
	private View previewPanel;
	private View relocationButton;
	private AuctionsPreviewAdapter previewAdapter;
	private AuctionsPoiOverlay poiOverlay;
	private CurLocationOverlay locationOverlay;
	/**
	 * The last point given to setCenter, passed to the preview adapter for distances; null until
	 * then.
	 */
	private GeoPoint myLocation;
	private OnMapActionListener actionListener;

	/**
	 * 弹出 POI 时预览它的宝贝, 关闭时收起预览
	 */
	private OnPopupChangeListener popupChangeListener = new OnPopupChangeListener() {
		@Override
		public void onPopupShow(AuctionsPoiItem item, int index) {
			AuctionsPoi poi = item.getAuctionsPoi();
			previewAdapter.setData(poi.aucList, myLocation, poi.total);
			previewAdapter.notifyDataSetChanged();
			// The panel stays hidden for a POI with a null or empty list, though the listener is
			// still told of the popup.
			boolean hasItems = poi.aucList != null && !poi.aucList.isEmpty();
			previewPanel.setVisibility(hasItems ? View.VISIBLE : View.GONE);
			if (actionListener != null) {
				actionListener.onPoiItemPopup(poi);
			}
		}

		@Override
		public void onPopupClose(AuctionsPoiItem item, int index) {
			previewPanel.setVisibility(View.GONE);
		}
	};

	/**
	 * 长按地图上一点, 拖动地图结束时通知
	 */
	private class GestureOverlay extends Overlay {
		/**
		 * True once the current touch sequence has dragged the map; cleared on each ACTION_DOWN.
		 */
		private boolean scrolled;
		private final GestureDetector detector = new GestureDetector(getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
						scrolled = true;
						return false;
					}

					@Override
					public void onLongPress(MotionEvent e) {
						if (actionListener != null) {
							// Converts the press position from screen pixels to a map point.
							GeoPoint p = mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
							actionListener.onPointLongClick(p.getLatitudeE6(), p.getLongitudeE6());
						}
					}
				});

		@Override
		public boolean onTouchEvent(MotionEvent event, MapView map) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				scrolled = false;
			}
			detector.onTouchEvent(event);
			// A drag that ends in ACTION_UP reports onScopeMoved once; a tap or long press without
			// scrolling does not.
			if (event.getAction() == MotionEvent.ACTION_UP && scrolled && actionListener != null) {
				actionListener.onScopeMoved();
			}
			// Never consumes the event, so the map and the other overlays still see it.
			return false;
		}
	}

	public AuctionsMapView(Context context) {
		this(context, null);
	}

	public AuctionsMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.frame_content_view_mapview, this, true);
		mapView = (MapView) findViewById(R.id.map_view);
		previewPanel = findViewById(R.id.auction_preview_panel);
		gallery = (PageGallery) findViewById(R.id.auction_preview_gallery);
		relocationButton = findViewById(R.id.map_relocation_button);
		previewAdapter = new AuctionsPreviewAdapter(context);
		gallery.setAdapter(previewAdapter);
		gallery.setOnItemSelectedListener(previewAdapter.getAsyncOnItemSelectedListener(gallery));
		gallery.setOnScrollListener(previewAdapter.getAsyncOnScrollListener(gallery));
		// Added once here; setCenter and setPoiItems only add and remove their own overlays, so
		// this one stays.
		mapView.getOverlays().add(new GestureOverlay());
		// Zoom 17 is only the starting level; later zooming by the user changes the area that
		// getMapViewScope reports.
		mapView.getController().setZoom(17);
		findViewById(R.id.search_scope_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (actionListener != null) {
					// The search point is the current map center, not the located position.
					GeoPoint c = mapView.getMapCenter();
					actionListener.onScopeSearchClick(c.getLatitudeE6(), c.getLongitudeE6());
				}
			}
		});
	}

	public void setMapActionListener(OnMapActionListener l) {
		actionListener = l;
	}

	public void setOnPreviewItemClickListener(OnItemClickListener l) {
		gallery.setOnItemClickListener(l);
	}

	public void setRelocationCallback(final RelocationCallback callback) {
		relocationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				callback.onLocationRequest(v);
			}
		});
	}

	public void setAdapterLoadImage(boolean load) {
		previewAdapter.setLoadImage(load);
	}

	/**
	 * 以定位点为中心, 并在该点标出当前位置
	 */
	public void setCenter(GeoPoint point) {
		setCenter(point, null);
	}

	/**
	 * 以定位点为中心, 移到后执行 after
	 */
	public void setCenter(GeoPoint point, Runnable after) {
		myLocation = point;
		// The previous marker is removed so that only one current-location overlay is on the map.
		if (locationOverlay != null) {
			mapView.getOverlays().remove(locationOverlay);
		}
		locationOverlay = new CurLocationOverlay(getContext(), point);
		mapView.getOverlays().add(locationOverlay);
		moveCenter(point, after);
	}

	/**
	 * 只移动地图, 移到后执行 after
	 */
	public void moveCenter(GeoPoint point, Runnable after) {
		// The one-argument setCenter passes null for after.
		mapView.getController().animateTo(point, after);
	}

	/**
	 * 换上新的 POI, null 时只清除旧的
	 */
	public void setPoiItems(List<PoiItem> items, OnPoiPopupClickListener listener) {
		if (poiOverlay != null) {
			// The old overlay is taken off the map before a new one is built, so POIs from an
			// earlier search do not stay behind.
			poiOverlay.removeFromMap();
			poiOverlay = null;
		}
		// Hidden even when new items arrive, since the preview belonged to a POI of the old set.
		previewPanel.setVisibility(View.GONE);
		if (items != null) {
			poiOverlay = AuctionsPoiOverlay.createAuctionsPoiOverlay(getContext(), items);
			poiOverlay.setOnPoiPopupClickListener(listener);
			poiOverlay.setOnPoiItemClickListner(popupChangeListener);
			poiOverlay.addToMap(mapView);
		}
		// Redraws so the removal shows even when items is null.
		mapView.invalidate();
	}

	public MapView getMapView() {
		return mapView;
	}

	public MapController getMapController() {
		return mapView.getController();
	}

	public AuctionsPoiOverlay getCurrentAuctionsPoiOverlay() {
		return poiOverlay;
	}

	public PageGallery getAuctionsGallery() {
		return gallery;
	}

	public int getMapViewScope() {
		return getMapViewScope(mapView);
	}

	/**
	 * 可见范围: 从地图中心到左上角的距离 (米)
	 */
	public static int getMapViewScope(MapView mapView) {
		GeoPoint c = mapView.getMapCenter();
		GeoPoint corner = mapView.getProjection().fromPixels(0, 0);
		// E6 integers are divided by 1E6 to give degrees, and the metre result is truncated to
		// int. Measuring to the top-left corner at pixel 0,0 makes this roughly half the screen
		// diagonal in metres.
		return (int) ComputeUtil.gps2m(c.getLatitudeE6() / 1E6, c.getLongitudeE6() / 1E6,
				corner.getLatitudeE6() / 1E6, corner.getLongitudeE6() / 1E6);
	}
}
