package com.taobao.mobile.taoaddictive.view.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.entity.Category;

import java.util.List;

/**
 * Dropdown list of categories. A synthetic "all" row sits at position 0, ahead of the items.
 */
public class PopupListView extends PopupWindow {
	static public interface OnCategorySelectListener {
		public void onCategorySelect(Category cat);
	}
	ListView categoryListView;
	private List<Category> mItems;
	View loadTip;
	private LayoutInflater inflater;
	private String parentId;

	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			// Three items give four rows. A null or empty list gives zero rows, with no "all" row
			// either.
			return mItems == null || mItems.isEmpty() ? 0 : mItems.size() + 1;
		}

		@Override
		public Category getItem(int position) {
			// Row n maps to mItems[n - 1]. Row 0 and any negative position give null.
			return (mItems == null || mItems.isEmpty()) || position <= 0 ? null : mItems.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			if (convertView == null) {
				// Inflated without a parent, so layout params from the item layout's root are not
				// applied.
				convertView = inflater.inflate(R.layout.item_categorys_list, null);
				tv = (TextView) convertView.findViewById(R.id.textview);
				convertView.setTag(tv);
			} else {
				tv = (TextView) convertView.getTag();
			}
			// Row 0 takes its text from the label, because getItem returns null there.
			if (position == 0) {
				tv.setText(R.string.label_all);
			} else {
				Category item = this.getItem(position);
				tv.setText(item.name);
			}
			return convertView;
		}
	};

	public static PopupListView create(Context context, OnDismissListener l) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(R.layout.layout_popup_cate_list, null);
		PopupListView popup = new PopupListView(contentView);
		popup.inflater = inflater;
		// A background drawable is set with outside touch so that taps outside the popup and Back
		// dismiss it.
		popup.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		popup.setBackgroundDrawable(new BitmapDrawable());

		if (l != null) popup.setOnDismissListener(l);
		return popup;
	}

	public static PopupListView create(Context context) {
		return create(context, null);
	}

	public void setData(List<Category> data) {
		// A null or empty list shows the loading tip in place of the list.
		if (data == null || data.isEmpty()) {
			loadTip.setVisibility(View.VISIBLE);
			categoryListView.setVisibility(View.GONE);
		} else {
			loadTip.setVisibility(View.GONE);
			categoryListView.setVisibility(View.VISIBLE);
		}
		// The list is assigned before notifying, so the adapter redraws from the new data.
		this.mItems = data;
		mAdapter.notifyDataSetChanged();
	}

	public void setPopupbackground(int resId) {
		this.getContentView().setBackgroundResource(resId);
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	/**
	 * Use create(), which sets the inflater that getView depends on.
	 */
	PopupListView(View contentView) {
		super(contentView);
		init();
	}

	private void init() {
		categoryListView = (ListView) this.getContentView().findViewById(R.id.categorys_listview);
		loadTip = this.getContentView().findViewById(R.id.tip_loading);
		categoryListView.setAdapter(mAdapter);
	}
}
