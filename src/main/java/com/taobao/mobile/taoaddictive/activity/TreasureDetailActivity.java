/*
 * Shows an item's detail page in a WebView. It builds the page address from the item id passed in
 * the Intent, extends it with StringUtils.appendURLParamsForTaobaoCard, and loads it with
 * JavaScript on. Links clicked in the page get the same extension and load in the same view. Back
 * walks the WebView history before leaving the page.
 */
package com.taobao.mobile.taoaddictive.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.activity.abs.BaseActivity;
import com.taobao.mobile.taoaddictive.util.Constants;
import com.taobao.mobile.taoaddictive.util.StringUtils;

public class TreasureDetailActivity extends BaseActivity {

	final String TAG = "WebView";
	private WebView webview;

	@Override
	protected String getClassName() {
		return this.getClass().getName();
	}

	@Override
	protected String getPageName() {
		return "auction_detail_h5_webview";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_treasure_detail_web;
	}

	@Override
	protected void initViews() {
		webview = (WebView) this.findViewById(R.id.h5_webview);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void initData() {
		Intent input = getIntent();
		// The id is read as a string extra and placed into the page path as it is.
		String itemId = input.getStringExtra(Constants.MAPPING_KEY_TITEM_ID);

		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 当前policy:点击链接后，还是在当前的webview中响应
				view.loadUrl(StringUtils.appendURLParamsForTaobaoCard(getContext(), url));
				// Returning true tells the WebView the navigation is handled here, because loadUrl
				// has already been called with the extended address.
				return true;
			}
		});

		// 加载详情页面
		String url = "http://a.m.taobao.com/i" + itemId + ".htm";
		// The first address gets the same extra parameters as the links opened later.
		url = StringUtils.appendURLParamsForTaobaoCard(getContext(), url);
		Log.i(TAG, url);
		webview.loadUrl(url);
	}

	@Override
	protected void onDestroy() {
		// API 15 上不调用 WebView.destroy
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			webview.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back moves through pages opened in this view first; only with no history left does the
		// activity close.
		if (webview.canGoBack()) {
			webview.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
