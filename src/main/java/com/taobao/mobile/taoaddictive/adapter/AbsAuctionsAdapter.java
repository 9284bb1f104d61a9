/*
 * Fills a list or gallery with auction rows plus one trailing footer row that says either that
 * more results can load or that the list has ended. setData stores the list, a location and a
 * has-more flag; getCount adds one slot past the data, and getItem fills that slot with one of two
 * sentinel Auctions whose last field marks the footer kind. getView reuses a ViewHolder per row,
 * switches between content and hint widgets only when the row kind changes, and hands data rows to
 * the subclass's bindData. Thumbnails come from an AsyncScrollLoader whose listener builds each
 * image URL and supplies placeholder bitmaps, and the same loader is handed out as the view's
 * scroll listener.
 */
package com.taobao.mobile.taoaddictive.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.entity.Auction;
import com.taobao.mobile.taoaddictive.view.widget.AsyncScrollLoader;

import java.util.List;

/**
 * 宝贝适配器基类
 */
public abstract class AbsAuctionsAdapter extends BaseAdapter {

    /**
     * May be null or empty; either gives a count of zero, so no footer row appears.
     */
    protected List<Auction> mData;
    protected GeoPoint mGeoPoint;
    protected Context mContext;
    protected String urlImgCdn = null;
    /** 数据是否可以再继续加载 */
    protected boolean hasNext = false;
    /**
     * Footer sentinel returned while hasNext is true; its last is POS_LOAD, which makes getView
     * show the load hint.
     */
    private Auction loadItem;
    /**
     * Footer sentinel returned when hasNext is false; its last is POS_END, which selects the end
     * hint.
     */
    private Auction endItem;
    protected AsyncScrollLoader<String> loader;

    /**
     * Placeholders given to the loader; each stays null if decoding ran out of memory in the
     * constructor.
     */
    private Bitmap loadImg = null;
    private Bitmap noImg = null;

    /**
     * Row kinds stored in Auction.last and ViewHolder.lastTag; a new ViewHolder starts at
     * POS_NORMAL, so setEndElement runs for a fresh view only when its first row is a footer.
     */
    public static final int POS_NORMAL = -1;
    public static final int POS_END = 0;
    public static final int POS_LOAD = 1;

    /**
     * 设置是否异步加载图片
     * @param load
     */
    public void setLoadImage(boolean load) {
        // The loader is created in the constructor, so this can be called any time after
        // construction.
        loader.setLoadImage(load);
    }

    /**
     * Only swaps references; the attached view shows the new rows once notifyDataSetChanged is
     * called.
     */
    public void setData(List<Auction> data, GeoPoint geoPoint, boolean hasNext) {
        this.mData = data;
        this.mGeoPoint = geoPoint;
        this.hasNext = hasNext;
    }

    public AbsAuctionsAdapter(Context context) {
        this.mContext = context;

        loadItem = new Auction();
        endItem = new Auction();
        loadItem.last = POS_LOAD;
        endItem.last = POS_END;
        // Prefix that getImagePath puts in front of every picUrl.
        urlImgCdn = context.getString(R.string.url_img_cdn);
        // 设置加载中显示的图片
        try {
            // An OutOfMemoryError while decoding is caught and logged so construction still
            // finishes, leaving the bitmap null.
            this.loadImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_image_129x129);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // 设置无图片时显示的图片
        try {
            this.noImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.auction_pic_nopic);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        loader = new AsyncScrollLoader<String>(context);
        // The listener supplies each image path and target view, so it is set right after the
        // loader is created.
        loader.setLoaderListener(asyncLoaderListener);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

    }

    private AsyncScrollLoader.AsyncLoaderListener<String> asyncLoaderListener = new AsyncScrollLoader.AsyncLoaderListener<String>() {

        @Override
        public Bitmap getLoadingImage(int pos, Object... args) {
            return loadImg;
        }

        @Override
        public Bitmap getNoImage(int pos, Object... args) {
            return noImg;
        }

        @Override
        public ImageView selectImageView(int pos, String id, View parentView, Object... args) {
            // Relies on the row view having been set up by getView, which tags it with a
            // ViewHolder.
            ViewHolder holder = (ViewHolder) parentView.getTag();
            return holder.image;
        }

        @Override
        public String getImagePath(int pos, String id, Object... args) {
            if (mData != null && !mData.isEmpty()) {
                Auction item = mData.get(pos);
                if (!TextUtils.isEmpty(item.picUrl)) {
                    // With prefix P and picUrl "a/b.jpg" the path is P + "a/b.jpg_128x128.jpg";
                    // String.valueOf turns a null prefix into the text "null".
                    return new StringBuilder(String.valueOf(urlImgCdn)).append(item.picUrl).append("_128x128.jpg").toString();
                }
            }
            // Null when there is no data or the item has no picture URL.
            return null;
        }
    };

    public AbsListView.OnScrollListener getAsyncOnScrollListener(AbsListView view) {
        // Both overloads register the view with the loader and return the loader itself for the
        // caller to attach as the scroll listener.
        loader.loadPosition(view);
        return loader;
    }

    public AbsListView.OnScrollListener getAsyncOnScrollListener(AdapterView<?> view) {
        loader.loadPosition(view);
        return loader;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Ends the picture loader's thread when the screen is destroyed.
     */
    public void destroy() {
        loader.destroy();
    }

    @Override
    public int getCount() {
        // Null or empty data yields zero rows, without a footer.
        if (mData == null || mData.isEmpty()) {
            return 0;
        }
        // 多加一个底部显示的Item
        return mData.size() + 1;
    }

    /**
     * With 20 items, positions 0 to 19 return data and position 20 returns loadItem or endItem
     * depending on hasNext.
     */
    @Override
    public Auction getItem(int position) {
        // 索引未超出数据长度，返回正常元素
        if (mData != null && !mData.isEmpty() && position < mData.size()) {
            return mData.get(position);
        }

        // 否则可以继续加载时返回加载元素，不能继续加载时返回最终元素
        return hasNext ? loadItem : endItem;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public static class ViewHolder {
        public ImageView image;
        public View imageFrame;
        public TextView name;
        public TextView price;
        public TextView address;
        public TextView distance;
        public TextView dataHint;
        /**
         * The kind of row this recycled view is currently laid out for; getView compares it with
         * the item's kind to skip redundant visibility changes.
         */
        public int lastTag = POS_NORMAL;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so the view can come back with null layout params, which
            // the hook below may echo.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_treasure_outline_list, null);
            holder.image = (ImageView) convertView.findViewById(R.id.treasure_image_small);
            holder.imageFrame = convertView.findViewById(R.id.treasure_image_frame);
            holder.name = (TextView) convertView.findViewById(R.id.treasure_name_textview);
            holder.price = (TextView) convertView.findViewById(R.id.treasure_price_textview);
            holder.address = (TextView) convertView.findViewById(R.id.treasure_address_textview);
            holder.distance = (TextView) convertView.findViewById(R.id.treasure_distance_textview);
            holder.dataHint = (TextView) convertView.findViewById(R.id.treasure_load_hint);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The hook runs twice here; a null result leaves the view's params unchanged.
        if (getLayoutParams(convertView.getLayoutParams()) != null) {
            convertView.setLayoutParams(getLayoutParams(convertView.getLayoutParams()));
        }

        Auction item = getItem(position);
        if (item != null) {
            // A recycled view last used as a POS_END footer and now given a data row gets its
            // content widgets shown again and the hint hidden.
            if (holder.lastTag != item.last) {
                setEndElement(item.last, holder);
            }

            // Any other value of last binds nothing and leaves the view as it was.
            switch (item.last) {
            case POS_NORMAL:
                bindData(position, item, convertView, holder);
                break;

            case POS_END:
                holder.dataHint.setText(getEndHint());
                break;

            case POS_LOAD:
                holder.dataHint.setText(getLoadHint());
                break;
            }
        }

        return convertView;
    }

    /**
     * 设置最终元素的显示方式
     *
     * @param last
     * @param holder
     */
    private void setEndElement(int last, ViewHolder holder) {
        // 设置正常元素显示控件是否隐藏
        int contentVisib = (last == POS_NORMAL) ? View.VISIBLE : View.GONE;
        // For a data row all content widgets are shown and the hint hidden; either footer kind
        // does the reverse.
        holder.imageFrame.setVisibility(contentVisib);
        holder.image.setVisibility(contentVisib);
        holder.name.setVisibility(contentVisib);
        holder.price.setVisibility(contentVisib);
        holder.address.setVisibility(contentVisib);
        holder.distance.setVisibility(contentVisib);

        // 设置最终元素显示控件是否隐藏
        int dataHintVisib = (last != POS_NORMAL) ? View.VISIBLE : View.GONE;
        holder.dataHint.setVisibility(dataHintVisib);

        // 保存设置标记
        holder.lastTag = last;
    }

    protected GeoPoint getGeoPoint() {
        return mGeoPoint;
    }

    /** 返回不同的分页加载提示语 */
    protected String getLoadHint() {
        // Subclasses override these two to change the footer text.
        return mContext.getString(R.string.data_hint_load);
    }

    /** 返回不同的分页结束提示语 */
    protected String getEndHint() {
        return mContext.getString(R.string.data_hint_end);
    }

    /** 绑定数据 */
    protected abstract void bindData(int position, Auction item, View parent, ViewHolder holder);

    /** 
     * 获取当前元素显示类型
     *
     * @param item
     * @return
     */
    protected abstract int getItemLastStatus(Auction item);

    protected abstract ViewGroup.LayoutParams getLayoutParams(ViewGroup.LayoutParams layoutParams);
}
