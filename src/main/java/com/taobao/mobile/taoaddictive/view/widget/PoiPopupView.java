package com.taobao.mobile.taoaddictive.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taobao.mobile.taoaddictive.R;

/**
 * Map-point popup with a title, total, description, gender counts and a loading tip.
 */
public class PoiPopupView extends LinearLayout {
	private TextView titleTextView;
	private TextView poiTotalTextView;
	private TextView descriptionTextView;
	private View genderCountView;
	private TextView maleCountText, femaleCountText;
	private TextView loadTipView;
	private View popupPanel;

	public PoiPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public PoiPopupView(Context context) {
		super(context);
		initViews();
	}

	public void setPoiTitle(String title) {
		titleTextView.setText(title);
	}

	/**
	 * Showing a description hides the loading tip.
	 */
	public void setPoiDescription(String description) {
		descriptionTextView.setText(description);
		descriptionTextView.setVisibility(View.VISIBLE);
		loadTipView.setVisibility(View.GONE);
	}
	
	public void setPoiTotalString(String total){
		poiTotalTextView.setVisibility(View.VISIBLE);
		poiTotalTextView.setText(total);
	}

	/**
	 * Needs at least two entries: [0] is male and [1] is female. Extra entries are ignored. Null
	 * or shorter input hides the counts.
	 */
	public void setGenderCount(int[] count) {
		if (count != null && count.length > 1) {
			maleCountText.setText(String.valueOf(count[0]));
			femaleCountText.setText(String.valueOf(count[1]));
			genderCountView.setVisibility(View.VISIBLE);
		}else
			genderCountView.setVisibility(View.GONE);
		
	}

	/**
	 * Always hides the description, counts and total. The flag only decides whether the loading
	 * tip shows.
	 */
	public void setShowTitleOnly(boolean flag) {
		descriptionTextView.setVisibility(View.GONE);
		genderCountView.setVisibility(View.GONE);
		poiTotalTextView.setVisibility(View.GONE);
		if (flag) {
			loadTipView.setVisibility(View.VISIBLE);
		} else {
			loadTipView.setVisibility(View.GONE);
		}
	}

	public View getActionEnterView() {
		return popupPanel;
	}

	public View getActionDetailView() {
		return loadTipView;
	}


	/**
	 * The panel and the loading tip share one listener, which can tell them apart by the view
	 * passed in.
	 */
	public void setPopupListener(View.OnClickListener listener) {
		this.getActionEnterView().setOnClickListener(listener);
		this.getActionDetailView().setOnClickListener(listener);
	}

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.popup_poi_search_result, this, true);
		setBackgroundResource(R.drawable.tip_pointer_button);
		// Raw pixel values, not density-scaled.
		setPadding(5, 5, 5, 15);
		setOrientation(HORIZONTAL);
		
		
		popupPanel = findViewById(R.id.popup_panel);
		titleTextView = (TextView) findViewById(R.id.poi_title_textview);
		poiTotalTextView = (TextView) findViewById(R.id.poi_total_textview);
		genderCountView = findViewById(R.id.gender_count_view);
		// Looked up inside genderCountView, so the layout must nest both texts under it.
		maleCountText = (TextView) genderCountView.findViewById(R.id.total_male);
		femaleCountText = (TextView) genderCountView.findViewById(R.id.total_female);
		descriptionTextView = (TextView) findViewById(R.id.poi_snippet_textview);
		loadTipView = (TextView) findViewById(R.id.tip_loading);
		
	}
	
}
