/*
 * Binds auctions the same way as the list adapter but sizes every item for a Gallery, at screen
 * width minus 60 pixels and full height. setData takes a total result count instead of a flag and
 * derives whether more can load, and the load footer shows that total. The shared loader can also
 * be handed out as the gallery's item-selected listener.
 */
package com.taobao.mobile.taoaddictive.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.amap.mapapi.core.GeoPoint;
import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.entity.Auction;
import com.taobao.mobile.taoaddictive.util.ComputeUtil;
import com.taobao.mobile.taoaddictive.util.StringUtils;

import java.util.List;

/**
 * 宝贝浏览适配器
 */
public class AuctionsPreviewAdapter extends AbsAuctionsAdapter {

    /** 此查询条件可供结果数目 */
    private int total = 0;
    private Gallery.LayoutParams itemLayoutParams;

    public AuctionsPreviewAdapter(Context context) {
        super(context);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // On a 480-pixel-wide screen each item is 420 pixels wide.
        itemLayoutParams = new Gallery.LayoutParams(dm.widthPixels - 60, ViewGroup.LayoutParams.FILL_PARENT);
    }

    public AdapterView.OnItemSelectedListener getAsyncOnItemSelectedListener(AdapterView<?> view) {
        // Registers the view with the loader and returns the loader for use as its selection
        // listener.
        loader.loadPosition(view);
        return loader;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Delegates unchanged to the base row building.
        return super.getView(position, convertView, parent);
    }

    public void setData(List<Auction> data, GeoPoint geoPoint, int total) {

        boolean hasNext = false;
        // With null or empty data, total keeps its previous value and hasNext is false; with total
        // 57 and 20 items loaded hasNext is true, with 20 of 20 it is false.
        if (data != null && !data.isEmpty()) {
            this.total = total;
            hasNext = (total - data.size() > 0) ? true : false;
        }

        // 其它数据由父类进行处理
        super.setData(data, geoPoint, hasNext);
    }

    @Override
    protected int getItemLastStatus(Auction item) {
        return POS_END;
    }

    @Override
    protected void bindData(int position, Auction item, View parent, ViewHolder holder) {

        // 内容设置
        holder.name.setText(item.title);
        holder.price.setText("￥ " + item.buyPrice);

        // 卖家地址
        if (!TextUtils.isEmpty(item.address)) {
            holder.address.setText(StringUtils.makeAddressString(mContext, item.address));
        } else {
            holder.address.setText("");
        }

        // 计算和本地的距离
        String dist = "";
        GeoPoint geo = getGeoPoint();
        if (getGeoPoint() != null) {
            // Same conversion as the list adapter: location E6 values become degrees, item
            // coordinates are divided by 100000.0, and meters become kilometres.
            double m = ComputeUtil.gps2m(geo.getLatitudeE6() / 1E06, geo.getLongitudeE6() / 1E06, item.posY
                    / 100000.0, item.posX / 100000.0);
            dist = String.format(mContext.getString(R.string.unit_kilometer), m / 1000f);
        }
        holder.distance.setText(dist);

        // 根据卖家男女设定图标
        int resId = R.drawable.ic_gender_unknown;
        switch (item.buyerSex) {
        case 1:
            resId = R.drawable.ic_gender_m;
            break;

        case 2:
            resId = R.drawable.ic_gender_f;
            break;

        default:
            resId = R.drawable.ic_gender_unknown;
            break;
        }
        holder.distance.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);

        // 图片设置
        loader.setBitmapOnImageViewAt(position, item.auctionId, holder.image, parent);
    }

    @Override
    protected ViewGroup.LayoutParams getLayoutParams(ViewGroup.LayoutParams params) {
        // Ignores the view's own params and returns the same Gallery params each time, so the base
        // null check never skips them.
        return itemLayoutParams;
    }

    @Override
    protected String getLoadHint() {
        // Puts the stored total, e.g. 57, into the footer's load text.
        return String.format(getContext().getString(R.string.data_hint_more), total);
    }
}
