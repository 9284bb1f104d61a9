/*
 * List-mode view: inflates its layout, wires a ListView to an AuctionsListAdapter whose scroll
 * listener it installs, and forwards item clicks, the relocation button and image loading to the
 * caller. setGeoPoint stores the point used for distances and shows the address. setListData then
 * passes that point to the adapter along with the rows, so the point must be set first for the
 * distances to use it.
 */
package com.taobao.mobile.taoaddictive.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.adapter.AuctionsListAdapter;
import com.taobao.mobile.taoaddictive.entity.Auction;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表模式: 当前位置一行, 宝贝列表和重新定位按钮
 */
public class AuctionsListView extends FrameLayout {
	private ListView listView;
	private TextView locationText;
	private View relocationButton;
	private AuctionsListAdapter adapter;
	private GeoPoint geoPoint;
	/**
	 * Owned by this view and handed to the adapter; append mode grows this same list, while a
	 * replace starts a new one.
	 */
	private List<Auction> data = new ArrayList<Auction>();

	public AuctionsListView(Context context) {
		this(context, null);
	}

	public AuctionsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.frame_content_view_hobby_list, this, true);
		listView = (ListView) findViewById(R.id.auctions_listview);
		locationText = (TextView) findViewById(R.id.location_textview);
		relocationButton = findViewById(R.id.list_relocation_button);
		adapter = new AuctionsListAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(adapter.getAsyncOnScrollListener(listView));
	}

	public void setOnListItemClickListener(OnItemClickListener l) {
		listView.setOnItemClickListener(l);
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
		adapter.setLoadImage(load);
	}

	/**
	 * 距离按 point 计算, 位置行显示 address
	 */
	public void setGeoPoint(GeoPoint point, String address) {
		geoPoint = point;
		locationText.setText(address);
	}

	/**
	 * append 时接在已有数据后, 否则替换; null 清空列表
	 */
	public void setListData(List<Auction> list, boolean append, boolean hasNext) {
		if (!append) {
			data = new ArrayList<Auction>();
		}
		if (list != null) {
			data.addAll(list);
		}
		// The adapter gets the list, the point and hasNext again on every call, even when only
		// appending.
		adapter.setData(data, geoPoint, hasNext);
		adapter.notifyDataSetChanged();
		if (!append) {
			// Only a replace scrolls back to the top; appends keep the scroll position.
			listView.setSelection(0);
		}
	}
}
