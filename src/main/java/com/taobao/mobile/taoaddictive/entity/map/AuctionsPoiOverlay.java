/*
 * Shows AuctionsPoiItem markers on a map and manages one popup for the tapped item. A marker tap
 * animates the map to the item and, 500 ms later, opens its popup; a repeat tap on the open item
 * returns false, and whenever the base hit test reports no handled tap the popup is marked closed
 * and the listener told. Popup content is built in getPopupView from the item's AuctionsPoi, and
 * two listeners hear about popup show/close and the detail and enter actions. Instances come from
 * createAuctionsPoiOverlay, which loads the shared labels, and addToMap must run before taps
 * because onTap uses the controller it stores.
 */
package com.taobao.mobile.taoaddictive.entity.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.PoiOverlay;
import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.entity.AuctionsPoi;
import com.taobao.mobile.taoaddictive.util.Log;
import com.taobao.mobile.taoaddictive.util.StringUtils;
import com.taobao.mobile.taoaddictive.view.widget.PoiPopupView;

import java.util.List;

/**
 * The POI overlay for TA map which the POI has extra infos from {@link AuctionsPoi}
 * 
 */
public class AuctionsPoiOverlay extends PoiOverlay {

    final String TAG = "AuctionsPoiOverlay";
    private Context mContext;
    /**
     * Holds the list reference given to the constructor, which was also handed to the base
     * overlay; setItemOnShow writes into it and then calls populate.
     */
    private List<PoiItem> mItems;

    private PoiPopupView popupView = null;

    private OnPopupChangeListener popupListener = null;
    private OnPoiPopupClickListener popupClickListener = null;

    private MapController mMapController;
    private boolean isPopupShowing = false;
    /**
     * Keeps the last tapped index even after the popup closes, so closePopupWindow, setItemOnShow
     * and the click handlers all act on that index.
     */
    private int selectedIndex;

    /**
     * Posted by onTap so the popup opens after the camera animation, using whatever selectedIndex
     * holds when it runs.
     */
    private Runnable animEndRunnable = new Runnable() {
        @Override
        public void run() {
            showPopupWindow(selectedIndex);
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the popup's detail and enter views are handled; both report selectedIndex and
            // its item, cast to AuctionsPoiItem.
            if (v.equals(popupView.getActionDetailView())) {
                if (popupClickListener != null) {
                    popupClickListener.onDetailClick(AuctionsPoiOverlay.this, selectedIndex,
                            (AuctionsPoiItem) getItem(selectedIndex));
                }
            } else if (v.equals(popupView.getActionEnterView())) {
                if (popupClickListener != null) {
                    popupClickListener.onEnterClick(selectedIndex,
                            (AuctionsPoiItem) getItem(selectedIndex));
                }
            }

        }
    };

    /**
     * Sets popupListener, which receives popup show and close events.
     */
    public void setOnPoiItemClickListner(OnPopupChangeListener listener) {
        popupListener = listener;
    }

    public void setOnPoiPopupClickListener(OnPoiPopupClickListener listener) {
        popupClickListener = listener;
    }

    /**
     * Created with the looper of the thread that builds the overlay, so animEndRunnable runs on
     * that thread.
     */
    private Handler handler = new Handler();

    private AuctionsPoiOverlay(Context context, Drawable defaultMarker, List<PoiItem> items) {
        super(defaultMarker, items);
        mContext = context;
        mItems = items;
    }

    @Override
    protected boolean onTap(int i) {
        boolean clicked = false;
        // A repeat tap on the item whose popup is open returns false and changes nothing, so no
        // second animation or popup is queued.
        if (isPopupShowing && i == selectedIndex) {
            clicked = false;
        } else {
            clicked = true;
            isPopupShowing = true;
            selectedIndex = i;
            PoiItem item = getItem(i);
            // mMapController is only set in addToMap, so this call needs the overlay to have been
            // added to a map first.
            mMapController.animateTo(item.getPoint());

            handler.postDelayed(animEndRunnable, 500);
        }

        return clicked;
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        // A false result from the base hit test is taken as the popup being dismissed, so the
        // listener gets onPopupClose with a null item and the last selectedIndex.
        boolean clicked = super.onTap(p, mapView);
        Log.d(TAG, "onTap(GeoPoint, MapView) invoked return=" + clicked);
        if (!clicked) {
            // when close the popup
            isPopupShowing = false;
            if (popupListener != null) {
                popupListener.onPopupClose(null, selectedIndex);
            }
        }
        return clicked;
    }

    @Override
    public boolean showPopupWindow(int i) {
        PoiItem item = getItem(i);
        // when show the popup
        if (popupListener != null) {
            // The cast needs every item in the list to be an AuctionsPoiItem; the listener hears
            // about the popup before the base class shows it.
            popupListener.onPopupShow((AuctionsPoiItem) item, i);
        }
        return super.showPopupWindow(i);
    }

    public int getCurrentPopupedIndex() {
        return selectedIndex;
    }

    @Override
    public void addToMap(MapView mapView) {
        super.addToMap(mapView);
        mMapController = mapView.getController();
    }

    @Override
    public void closePopupWindow() {
        // The listener is called only when an item exists at selectedIndex; the base close always
        // runs.
        PoiItem item = getItem(selectedIndex);
        // when close the popup
        if (popupListener != null && item != null) {
            popupListener.onPopupClose((AuctionsPoiItem) item, selectedIndex);
        }
        super.closePopupWindow();
    }

    /**
     * Must be called while the intended item is still selected, since it replaces the entry at
     * selectedIndex, refreshes the shared popup view and then reports the new item as shown.
     */
    public void setItemOnShow(AuctionsPoiItem item) {
        mItems.set(selectedIndex, item);
        // The new AuctionsPoi is also copied onto the item the overlay returns for this index, so
        // the popup and listener see the new data whether or not getItem already reflects the
        // replaced list entry.
        AuctionsPoiItem m = (AuctionsPoiItem) getItem(selectedIndex);
        m.setAuctionsPoi(item.getAuctionsPoi());
        populate();
        // The return value is ignored; the call refreshes the shared popupView in place.
        getPopupView(item);
        if (popupListener != null) {
            popupListener.onPopupShow(m, selectedIndex);
        }
    }

    /**
     * Get the default pop-up window View. User can custom the view by
     * implementing {@link PoiOverlay#getPopupView(PoiItem)}
     * 
     * @param item
     *            The item on which the pop-up window will show
     * @return The defined {@link View}
     */
    protected View getPopupView(PoiItem item) {
        // A null or non-AuctionsPoiItem item returns the current popupView unchanged, which is
        // null before any AuctionsPoiItem has been shown.
        if (item != null) {

            if (item instanceof AuctionsPoiItem) {
                Log.d(TAG, "item class correct");
                AuctionsPoi aucPoi = ((AuctionsPoiItem) item).getAuctionsPoi();

                // One view is built and reused for every item, so each call overwrites the fields
                // it sets on it.
                if (popupView == null || !(popupView instanceof PoiPopupView)) {
                    popupView = new PoiPopupView(mContext);
                    popupView.setPopupListener(onClickListener);
                }
                // Title choice: a name gives the name plus the around label, else a snippet gives
                // a formatted address, else an empty title.
                if (TextUtils.isEmpty(aucPoi.name)) {
                    if (TextUtils.isEmpty(aucPoi.snippet)) {
                        popupView.setPoiTitle("");
                    } else {
                        String title = StringUtils.makeAddressString(mContext, aucPoi.snippet);
                        popupView.setPoiTitle(title);
                    }
                } else {
                    String name = aucPoi.name;
                    String title = new StringBuilder(name)
                            .append(PoiLabels.aroundPoiStr)
                            .toString();
                    popupView.setPoiTitle(title);
                }

                if (aucPoi.isRich) {
                    // totalStr is a format pattern taking aucPoi.total; for a pattern "%d people"
                    // and a total of 12 it yields "12 people".
                    String total = String.format(PoiLabels.totalStr, aucPoi.total);
                    popupView.setPoiTotalString(total);

                    popupView.setGenderCount(aucPoi.genderCount);

                    StringBuilder desSb = new StringBuilder();
                    // A full-width colon separates the average-age label from its value.
                    desSb.append(PoiLabels.avgAgeStr).append("：").append(aucPoi.avgAge);
                    popupView.setPoiDescription(desSb.toString());
                } else {
                    popupView.setShowTitleOnly(true);
                }

                popupView.invalidate();

            }
        }
        return popupView;
    }

    @Override
    protected MapView.LayoutParams getLayoutParam(int i) {
        // When the base supplies params only x is forced to 20; otherwise new params anchor the
        // popup at the item's point with offsets from the poi_popup_offset array, which must hold
        // at least two values.
        MapView.LayoutParams p = super.getLayoutParam(i);
        if (p != null) {
            Log.d(TAG, "popup LayoutParams x=" + p.x + " | y=" + p.y);
            p.x = 20;
        } else {
            PoiItem item = getItem(i);
            int[] offsets = mContext.getResources().getIntArray(R.array.poi_popup_offset);
            int xoffset = offsets[0];
            int yoffset = offsets[1];
            // 81: bottom, horizontally centered
            p = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                    MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), xoffset, yoffset,
                    81);
        }
        return p;
    }

    @Override
    protected Drawable getPopupBackground() {
        Drawable popupDrawable = mContext.getResources().getDrawable(R.drawable.bg_poi_popup_stroke);
        // Sets the bounds so the drawable's bottom centre sits on its anchor point.
        boundCenterBottom(popupDrawable);
        return popupDrawable;
    }

    /**
     * Creates a {@link AuctionsPoiOverlay} which adds POI with extra informations on
     * TheAddictive Map.
     * <p>
     * The extra informations are provided by {@link AuctionsPoi}, which can be obtain
     * by getting the {@link AuctionsPoiItem} got from {@link #getItem(int)} and 
     * {@link AuctionsPoiItem#getAuctionsPoi()}.
     * 
     * @param context
     *            {@link Context}.
     * @param pois
     *            {@link PoiItem} to be displayed. Note: The {@link PoiItem}
     *            should be extended to AuctionsPoiItem
     * @return {@link AuctionsPoiOverlay} which can be added to {@link MapView}
     */
    public static AuctionsPoiOverlay createAuctionsPoiOverlay(Context context, List<PoiItem> pois) {
        // PoiLabels.init runs on every creation, refreshing the static labels that getPopupView
        // reads from this context's resources.
        Drawable defaultMarker = context.getResources().getDrawable(
                R.drawable.ic_loc_point);
        boundCenterBottom(defaultMarker);
        PoiLabels.init(context);
        AuctionsPoiOverlay overlay = new AuctionsPoiOverlay(
                context, defaultMarker, pois);
        return overlay;
    }

    /**
     * Label strings shared by all overlays; they stay null until init runs.
     */
    public static class PoiLabels {
        static String aroundPoiStr;
        static String snippetStr;
        static String totalStr;
        static String genderRateStr;
        static String avgAgeStr;

        public static void init(Context context) {
            Resources res = context.getResources();
            aroundPoiStr = context.getString(R.string.label_poi_name_around);
            snippetStr = res.getString(R.string.label_poi_snippet);
            totalStr = res.getString(R.string.label_total_count);
            genderRateStr = res.getString(R.string.label_male_female_rate);
            avgAgeStr = res.getString(R.string.label_average_age);
        }
    }

    public static class PopupUpdateHandler {
        public PoiPopupView popupView;
        public int index;
    }

    public interface OnPopupChangeListener {
        public void onPopupShow(AuctionsPoiItem item, int index);

        public void onPopupClose(AuctionsPoiItem item, int index);
    }

    public interface OnPoiPopupClickListener {
        public void onEnterClick(int index, AuctionsPoiItem item);

        public void onDetailClick(AuctionsPoiOverlay overlay, int index, AuctionsPoiItem item);
    }
}
