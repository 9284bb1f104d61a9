/*
 * Lets the user pick a city either from a list filled from CityInfoDao or from suggestions shown
 * while typing, then returns the choice to the caller. initData loads every row from dao.getAll()
 * into hotCityData, which mAdapter reads directly. It also attaches one shared click listener to
 * both the list and the input. searchInputListener watches the input, asks the dao for matches on
 * each key and rebuilds suggestAdapter from them. A pick sets Constants.cityInSight, fills the
 * result Intent and finishes with ACTIVITY_RESULT_COMPLETE, while Back finishes with
 * ACTIVITY_RESULT_CANCELED.
 */
package com.taobao.mobile.taoaddictive.activity;

import android.content.Intent;
import android.koubei.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.activity.abs.BaseActivity;
import com.taobao.mobile.taoaddictive.dao.CityInfoDao;
import com.taobao.mobile.taoaddictive.dataobject.CityInfo;
import com.taobao.mobile.taoaddictive.util.Constants;
import com.taobao.mobile.taoaddictive.util.ImmUtils;
import com.taobao.mobile.taoaddictive.view.widget.AsyncSuggestionLoader;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

import java.util.List;

/**
 * <pre>
 * 切换城市
 * 
 * 默认采用淘宝的 Build 中本地化的城市，可以通过输入框或者列表选择进行切换
 * 
 * 选择完成后，将对应城市的X/Y坐标和名称回传给上一层 
 *  X/Y坐标 传回key: int_poi_longitude / int_poi_latitude
 * 
 *   </pre>
 */
public class SwitchCityActivity extends BaseActivity {

	/**
	 * Created in initData; getSuggestion depends on it, and the text watcher that calls
	 * getSuggestion is registered only after the dao exists.
	 */
	private CityInfoDao dao;// 数据库操作

	private AutoCompleteTextView citySearchInput;// 城市搜索输入框
	private TextView locatedCityText;// 默认定位城市
	private ListView hotCityList;// 热门城市

	/**
	 * Null until initData runs; mAdapter treats null and empty alike as zero rows.
	 */
	private List<CityInfo> hotCityData;

	/**
	 * Replaced with a new adapter on every non-empty suggestion result and null before the first
	 * one; the click listener reads the picked position from whichever adapter is current.
	 */
	private ArrayAdapter<CityInfo> suggestAdapter; // 自动补全数据

	@Override
	protected String getClassName() {
		return this.getClass().getName();
	}

	@Override
	protected String getPageName() {
		return "switch_city_page";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_switch_city;
	}

	@Override
	protected void initViews() {
		citySearchInput = (AutoCompleteTextView) this.findViewById(R.id.filter_input_edittext);
		locatedCityText = (TextView) this.findViewById(R.id.located_city_show);
		hotCityList = (ListView) this.findViewById(R.id.hot_city_list);
	}

	@Override
	protected void initData() {
		if (!TextUtils.isEmpty(Build.CLIENT_CITY_NAME)) {
			locatedCityText.setText(Build.CLIENT_CITY_NAME);
		} else {
			locatedCityText.setText("");
		}

		dao = new CityInfoDao(getContext());
		// TODO: put into thread
		hotCityData = dao.getAll();
		// hotCityData is assigned before the adapter is attached because mAdapter reads the field
		// directly and nothing calls notifyDataSetChanged later.
		hotCityList.setAdapter(mAdapter);

		hotCityList.setOnItemClickListener(itemClickListener);

		searchInputListener.setWork(true);
		citySearchInput.addTextChangedListener(searchInputListener);
		// The same listener serves the city list and the suggestion drop-down; onItemClick tells
		// them apart by comparing parent with hotCityList.
		citySearchInput.setOnItemClickListener(itemClickListener);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			CityInfo item;
			// Any parent other than hotCityList, null included, is handled as the suggestion
			// drop-down, so the item is taken from suggestAdapter.
			if (parent != null && parent.equals(hotCityList)) {
				item = (CityInfo) ((BaseAdapter) parent.getAdapter()).getItem(position);
				TBS.Page.itemSelected(CT.List, "hotCityList", position);
			} else {
				// The keyboard is hidden only on the suggestion path, since that pick comes from
				// the text input.
				ImmUtils.hideSoftInputFrromWindow(getContext(), citySearchInput);
				item = suggestAdapter.getItem(position);
				TBS.Page.itemSelected(CT.List, "citySearchInputSuggest", position);
			}

			TBS.Page.ctrlClicked(CT.ListItem, item.getShowName());

			// A static shared value, set before finishing so code that reads it sees the new city
			// name apart from the result Intent.
			Constants.cityInSight = item.getShowName();
			Intent output = new Intent();
			// Both coordinates are sent as ten times the stored value; for example, a posx of
			// 12000 goes out as 120000.
			output.putExtra("int_poi_longitude", item.getPosx() * 10);
			output.putExtra("int_poi_latitude", item.getPosy() * 10);
			output.putExtra(Constants.MAPPING_KEY_LOCATION, item.getShowName());
			// The result is set before finish() so the caller receives this Intent together with
			// the result code.
			setResult(BaseActivity.ACTIVITY_RESULT_COMPLETE, output);
			finish();
		}
	};

	private AsyncSuggestionLoader<CityInfo> searchInputListener = new AsyncSuggestionLoader<CityInfo>() {
		@Override
		public void beforeWorking() {
			// Closes the drop-down left from the previous key while a new lookup runs.
			citySearchInput.dismissDropDown();
		}

		@Override
		public List<CityInfo> getSuggestion(String key) {
			// Records the typed key with TBS, then returns the dao's matches for it;
			// updateSuggestion receives that list.
			TBS.Network.searchKeyword("City", key);
			List<CityInfo> list = dao.getCityListForAutoComplete(key);
			return list;
		}

		@Override
		public void updateSuggestion(List<CityInfo> result) {
			// A null or empty result closes the drop-down instead of leaving older suggestions in
			// view.
			if (result != null && result.size() > 0) {
				// 重建Adapter
				suggestAdapter = new ArrayAdapter<CityInfo>(getContext(), R.layout.item_poi_suggestions_list, 0, result);

				// The new adapter must be in place before showDropDown so the drop-down lists the
				// new results.
				citySearchInput.setAdapter(suggestAdapter);
				citySearchInput.showDropDown();
			} else {
				citySearchInput.dismissDropDown();
			}
		}
	};

	private BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return (hotCityData == null || hotCityData.isEmpty()) ? 0 : hotCityData.size();
		}

		@Override
		public CityInfo getItem(int position) {
			// Returns null only when there is no data; getView then leaves the row text unset.
			return (hotCityData == null || hotCityData.isEmpty()) ? null : hotCityData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row shares id 0; clicks are resolved by position, not id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is cast back to TextView, so the root of item_switch_city must be a
			// TextView.
			TextView itemView = (TextView) convertView;
			if (itemView == null) {
				itemView = (TextView) View.inflate(getContext(), R.layout.item_switch_city, null);
			}

			CityInfo item = getItem(position);
			if (item != null) {
				itemView.setText(item.getShowName());
			}

			return itemView;
		}
	};

	@Override
	public void onBackPressed() {
		// The canceled code is set before super, which also records the TBS back event and then
		// closes the page.
		setResult(BaseActivity.ACTIVITY_RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	protected void onPreDestroy() {
		// the suggestion loader's thread ends with the page
		searchInputListener.destroy();
	}
}
