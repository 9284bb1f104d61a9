package com.taobao.mobile.taoaddictive.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.taobao.mobile.taoaddictive.R;

@SuppressLint("ViewConstructor")
public class PopupSearchModeMenu extends PopupWindow {
	private Button aucButton, poiButton;
	public static final int SEARCH_BY_AUC = 0;
	public static final int SEARCH_BY_POI = 1;
	/**
	 * POI is the mode until a button or setSearchBy changes it.
	 */
	private int mSearchBy = SEARCH_BY_POI;
	
	public static PopupSearchModeMenu create(Context context, OnDismissListener l) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(R.layout.popup_search_target_panel, null);
		PopupSearchModeMenu popup = new PopupSearchModeMenu(contentView);
		popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		// A background drawable is needed for outside taps to dismiss the popup.
		popup.setBackgroundDrawable(new BitmapDrawable());

		if (l != null) popup.setOnDismissListener(l);
		return popup;
	}

	public static PopupSearchModeMenu create(Context context) {
		return create(context, null);
	}
	
	public int getSearchBy(){
		return mSearchBy;
	}
	
	public void setSearchBy(int searchBy){
		mSearchBy = searchBy;
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// An unknown view id leaves the mode unchanged but still closes the popup.
			switch (v.getId()) {
			case R.id.button_auc:
				mSearchBy = SEARCH_BY_AUC;
				break;
			case R.id.button_poi:
				mSearchBy = SEARCH_BY_POI;
				break;
			default:
				break;
			}
			// The mode is set before dismissing, so an OnDismissListener already sees the new
			// value.
			dismiss();
		}
	};
	
	/**
	 * Use create(), which applies the window size, focus and dismiss settings.
	 */
	PopupSearchModeMenu(View contentView) {
		super(contentView);
		init();
	}

	private void init() {
		aucButton = (Button)getContentView().findViewById(R.id.button_auc);
		poiButton = (Button)getContentView().findViewById(R.id.button_poi);
		aucButton.setOnClickListener(clickListener);
		poiButton.setOnClickListener(clickListener);
	}
}
