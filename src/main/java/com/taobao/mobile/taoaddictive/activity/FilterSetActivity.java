/*
 * Edits buyer filters (gender, age range, star signs) held in one FilterParams object that every
 * widget listener writes to directly. initViews builds the widgets and their listeners, initData
 * then loads the passed-in params and pushes them into the widgets, and the confirm button returns
 * the edited object as a bundle. Back returns ACTIVITY_RESULT_CANCELED with no data. The listeners
 * dereference mFilterParams, so it must be set before any widget fires.
 */
package com.taobao.mobile.taoaddictive.activity;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.activity.abs.BaseActivity;
import com.taobao.mobile.taoaddictive.entity.FilterParams;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

/**
 * <pre>
 * 筛选设置: 买家性别, 年龄段, 星座
 * 传入和返回的都是 FilterParams.toBundle() 的内容, 确定时以 ACTIVITY_RESULT_COMPLETE 返回
 * </pre>
 */
public class FilterSetActivity extends BaseActivity {

	private RadioGroup genderGroup;
	private TextView ageRangeText;
	private SeekBar minAgeBar;
	private SeekBar maxAgeBar;
	private GridView signGrid;
	/**
	 * Shared state edited in place by the gender, age and sign listeners and read by showAgeRange;
	 * it is null until initData runs.
	 */
	private FilterParams mFilterParams;

	@Override
	protected String getPageName() {
		return "filter_setting_page";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_filter_setting;
	}

	@Override
	protected void initViews() {
		genderGroup = (RadioGroup) findViewById(R.id.filter_gender_radiogroup);
		ageRangeText = (TextView) findViewById(R.id.age_range_value);
		signGrid = (GridView) findViewById(R.id.filter_sign_gridview);
		// 年龄段: 下限和上限两个滑块, 0 到 100
		LinearLayout ageContainer = (LinearLayout) findViewById(R.id.age_range_seek_bar_container);
		minAgeBar = new SeekBar(this);
		maxAgeBar = new SeekBar(this);
		minAgeBar.setMax(100);
		maxAgeBar.setMax(100);
		ageContainer.addView(minAgeBar);
		ageContainer.addView(maxAgeBar);
		// Shared by both bars; it also runs for programmatic setProgress calls, including the
		// pushes below and the ones in initData.
		SeekBar.OnSeekBarChangeListener ageListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// 下限不超过上限
				if (bar == minAgeBar && progress > maxAgeBar.getProgress()) {
					// Pushing the other bar fires this listener again for that bar; the nested
					// call finds the pair in order and writes the same values. Example: with max
					// at 40, if the user drags min to 55, max is pushed to 55 and both fields end
					// at 55.
					maxAgeBar.setProgress(progress);
				} else if (bar == maxAgeBar && progress < minAgeBar.getProgress()) {
					minAgeBar.setProgress(progress);
				}
				mFilterParams.minAge = minAgeBar.getProgress();
				mFilterParams.maxAge = maxAgeBar.getProgress();
				showAgeRange();
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				TBS.Page.ctrlClicked(CT.Button, "filter_age_range");
			}
		};
		minAgeBar.setOnSeekBarChangeListener(ageListener);
		maxAgeBar.setOnSeekBarChangeListener(ageListener);

		signGrid.setAdapter(new ArrayAdapter<String>(this, R.layout.item_filter_sign,
				getResources().getStringArray(R.array.filter_signs_list)));
		// Multiple choice lets the grid keep its own checked state, while toggleSign records the
		// same pick in FilterParams.
		signGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
		signGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TBS.Page.itemSelected(CT.List, "filter_sign", position);
				// 星座编号从 1 开始
				mFilterParams.toggleSign(position + 1);
			}
		});

		findViewById(R.id.confirm_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TBS.Page.ctrlClicked(CT.Button, "filter_confirm");
				Intent data = new Intent();
				data.putExtras(mFilterParams.toBundle());
				setResult(ACTIVITY_RESULT_COMPLETE, data);
				finish();
			}
		});
	}

	@Override
	protected void initData() {
		// 没有传入筛选条件时各项都不限
		FilterParams params = FilterParams.obtain();
		if (getIntent().getExtras() != null) {
			params = FilterParams.obtain(getIntent().getExtras());
		}
		// Copied out before the bars are set, because each setProgress callback overwrites
		// mFilterParams.minAge and maxAge with the bars' current positions. Example: given 20 to
		// 30, setting max first writes min as 0 until minAgeBar is moved to 20.
		int minAge = params.minAge;
		int maxAge = params.maxAge;
		mFilterParams = params;
		genderGroup.check(params.sex == 1 ? R.id.radio_gender_male
				: params.sex == 2 ? R.id.radio_gender_female : R.id.radio_gender_all);
		// set after the given choice is shown, so only the user's picks count as clicks
		genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radio_gender_male:
					mFilterParams.sex = 1;
					break;
				case R.id.radio_gender_female:
					mFilterParams.sex = 2;
					break;
				default:
					mFilterParams.sex = 0;
					break;
				}
				TBS.Page.ctrlClicked(CT.Button, "filter_gender_" + mFilterParams.sex);
			}
		});
		// Max goes first so that, for a pair with min not above max, setting min never passes max
		// and no push happens.
		maxAgeBar.setProgress(maxAge);
		minAgeBar.setProgress(minAge);
		if (params.signs != null) {
			for (Integer sign : params.signs) {
				// Grid positions are zero based while sign numbers start at 1, hence the minus
				// one.
				signGrid.setItemChecked(sign - 1, true);
			}
		}
		showAgeRange();
	}

	/**
	 * 年龄段不限时显示 "不限"
	 */
	private void showAgeRange() {
		// 0 to 100 is the full slider range, shown as unlimited.
		if (mFilterParams.minAge == 0 && mFilterParams.maxAge == 100) {
			ageRangeText.setText(R.string.age_range_unsign_only);
		} else {
			ageRangeText.setText(getString(R.string.age_range_format, mFilterParams.minAge,
					mFilterParams.maxAge));
		}
	}

	@Override
	public void onBackPressed() {
		setResult(ACTIVITY_RESULT_CANCELED);
		super.onBackPressed();
	}
}
