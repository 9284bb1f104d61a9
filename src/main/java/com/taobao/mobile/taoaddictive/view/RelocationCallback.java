/*
 * Single-method callback that hands the listener the view which was clicked to ask for a location.
 */
package com.taobao.mobile.taoaddictive.view;

import android.view.View;

/**
 * 重新定位按钮的回调, v 为被点击的按钮
 */
public interface RelocationCallback {
	void onLocationRequest(View v);
}
