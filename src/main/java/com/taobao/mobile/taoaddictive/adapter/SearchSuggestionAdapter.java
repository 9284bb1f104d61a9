/*
 * Lists search suggestions that were already fetched for the typed text, so the Filter it hands to
 * an auto-complete view does no matching: it reports the current list as-is and just refreshes the
 * views. setData swaps the list and display mode together. In extra mode each row also shows the
 * item's extra text; otherwise that view is hidden.
 */
package com.taobao.mobile.taoaddictive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.entity.SearchSuggestion;

import java.util.List;

/**
 * 搜索提示适配器. 提示已由加载器按输入查好, 过滤器原样返回;
 * extraMode 时 (按地址搜索) 每行显示名称和地址.
 */
public class SearchSuggestionAdapter extends BaseAdapter implements Filterable {

	/**
	 * Public and read on every getView, so changing it directly needs a notifyDataSetChanged to
	 * take effect.
	 */
	public boolean extraMode = false;

	private Context mContext;
	/**
	 * Held by reference, not copied; may be null, which getCount treats as empty, so no rows are
	 * shown and getItem is not reached.
	 */
	private List<SearchSuggestion> mData;

	private Filter filter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			results.values = mData;
			results.count = mData == null ? 0 : mData.size();
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			notifyDataSetChanged();
		}
	};

	public SearchSuggestionAdapter(Context context, List<SearchSuggestion> data) {
		mContext = context;
		mData = data;
	}

	public void setData(List<SearchSuggestion> data, boolean extraMode) {
		mData = data;
		this.extraMode = extraMode;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public SearchSuggestion getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_search_suggestions_list,
					parent, false);
		}
		SearchSuggestion item = getItem(position);
		((TextView) convertView.findViewById(R.id.title)).setText(item.title);
		TextView extra = (TextView) convertView.findViewById(R.id.extra);
		extra.setText(item.extra);
		// Set on every bind because recycled rows may come from the other mode.
		extra.setVisibility(extraMode ? View.VISIBLE : View.GONE);
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return filter;
	}
}
