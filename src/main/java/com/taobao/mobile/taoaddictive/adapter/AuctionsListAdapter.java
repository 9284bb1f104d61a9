/*
 * Binds one auction per list row: title, price with a yuan sign, formatted seller address,
 * distance from the stored location with a gender icon beside it, then asks the shared loader for
 * the thumbnail. Layout params pass through unchanged, so rows keep whatever the list gives them.
 */
package com.taobao.mobile.taoaddictive.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.amap.mapapi.core.GeoPoint;
import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.entity.Auction;
import com.taobao.mobile.taoaddictive.util.ComputeUtil;
import com.taobao.mobile.taoaddictive.util.StringUtils;

/**
 * 宝贝列表适配器
 */
public class AuctionsListAdapter extends AbsAuctionsAdapter {

    public AuctionsListAdapter(Context context) {
        super(context);
    }

    @Override
    protected ViewGroup.LayoutParams getLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // 这里什么都不需要做，只要返回传递过来的父View LayoutParams即可
        return layoutParams;
    }

    @Override
    protected int getItemLastStatus(Auction item) {
        return AbsAuctionsAdapter.POS_NORMAL;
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
            // Cleared explicitly because a recycled view still holds the previous item's address.
            holder.address.setText("");
        }

        // 计算和本地的距离
        String dist = "";
        GeoPoint geo = getGeoPoint();
        if (getGeoPoint() != null) {
            // Location E6 integers divided by 1E06 become degrees; item coordinates divided by
            // 100000.0 are used as degrees with posY as latitude, e.g. posY 3025000 gives 30.25,
            // and the result in meters is divided by 1000 for the kilometre format.
            double m = ComputeUtil.gps2m(geo.getLatitudeE6() / 1E06, geo.getLongitudeE6() / 1E06, item.posY
                    / 100000.0, item.posX / 100000.0);
            dist = String.format(mContext.getString(R.string.unit_kilometer), m / 1000f);
        }
        holder.distance.setText(dist);

        // 根据卖家男女设定图标
        int resId = R.drawable.ic_gender_unknown;
        // 1 selects the male icon, 2 the female icon, and any other value the unknown icon.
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
        // Draws the chosen icon on the left of the distance text.
        holder.distance.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);

        // 图片设置
        loader.setBitmapOnImageViewAt(position, item.auctionId, holder.image, parent);
    }
}
