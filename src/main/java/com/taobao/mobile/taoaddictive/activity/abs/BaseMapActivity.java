/*
 * Same template as BaseActivity, but built on the amap MapActivity: onCreate runs the same order
 * of hooks, and TBS page events follow the lifecycle. It adds a shared options menu whose four
 * entries each open a page for a result. It defines no result codes and has no Back handler, so
 * Back records no TBS event here.
 */
package com.taobao.mobile.taoaddictive.activity.abs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.amap.mapapi.map.MapActivity;
import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.activity.AboutActivity;
import com.taobao.mobile.taoaddictive.activity.FeedbackActivity;
import com.taobao.mobile.taoaddictive.activity.PreferenceConfigActivity;
import com.taobao.mobile.taoaddictive.activity.SwitchCityActivity;
import com.taobao.mobile.taoaddictive.util.SharedPreferenceHelper;
import com.taobao.statistic.TBS;

/**
 * 抽像MapActivity封装 基础功能如下： 1.统一的 SetContentView 2.统一的 setTitle 3.TBS 打开页面统计
 * 4.TBS 关闭页面统计
 * 
 */
public abstract class BaseMapActivity extends MapActivity {
	/**
	 * Set in onCreate before any subclass hook runs and exposed through getSharedPreferenceHelper.
	 */
	private SharedPreferenceHelper spHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Headline hook, TBS create, helper, layout, initViews, initData: the same order
		// BaseActivity uses.
		super.onCreate(savedInstanceState);
		onCreateHeadline();

		TBS.Page.create(getClassName(), getPageName());

		spHelper = SharedPreferenceHelper.getInstance(this);

		// 设置内容填充的实现，默认为View
		setContentView(getLayoutId());
		// 初始化控件
		initViews();
		// 初始化数据
		initData();
	}

	protected Context getContext() {
		return this;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Every map page gets the same global_menu items; the value from super decides whether the
		// menu is shown.
		getMenuInflater().inflate(R.menu.global_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent = new Intent();
    	// Each known menu id picks the page to open; any other item opens none.
    	switch (item.getItemId()) {
    	case R.id.menu_feedback:
    		intent.setClass(this, FeedbackActivity.class);
    		break;
    	case R.id.menu_switch_city:
    		intent.setClass(this, SwitchCityActivity.class);
    		break;
    	case R.id.menu_settings:
    		intent.setClass(this, PreferenceConfigActivity.class);
    		break;
    	case R.id.menu_about:
    		intent.setClass(this, AboutActivity.class);
    		break;
    	default:
    		return super.onOptionsItemSelected(item);
    	}
    	// The menu item id is used as the request code, so a subclass's onActivityResult can tell
    	// which page returned; for example, a city choice comes back with R.id.menu_switch_city
    	// and SwitchCityActivity's result Intent.
    	startActivityForResult(intent, item.getItemId());
		// Even after a page is started, the method returns the value from super rather than true.
		return super.onOptionsItemSelected(item);
	}

	public SharedPreferenceHelper getSharedPreferenceHelper() {
		return spHelper;
	}

	/**
	 * 设置页面标题头
	 */
	protected void onCreateHeadline() {}

	/**
	 * 获取子类类名，分析该页面
	 * 
	 * @return
	 */
	protected String getClassName() {
		return this.getClass().getName();
	}

	/**
	 * 返回辅助的页面名称
	 * 
	 * @return
	 */
	protected String getPageName() {
		// A subclass that keeps this default is reported to TBS under the same page name as
		// BaseActivity's default.
		return "BaseActivity";
	}

	/**
	 * 返回页面的布局
	 * 
	 * @return
	 */
	protected abstract int getLayoutId();

	/**
	 * 初始化页面上的View,通过ID找到控件等操作
	 */
	protected abstract void initViews();

	/**
	 * 初始化界面填充的数据
	 */
	protected abstract void initData();

	@Override
	protected void onResume() {
		super.onResume();
		// 统计进入页面
		TBS.Page.enter(getClassName());
	}

	@Override
	protected void onPause() {
		TBS.Page.leave(getClassName());
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// TBS destroy, then the subclass hook, then platform teardown, matching BaseActivity.
		TBS.Page.destroy(getClassName());

		onPreDestroy();

		super.onDestroy();
	}

	/**
	 * Empty by default; subclasses override it to release their own resources during onDestroy.
	 */
	protected void onPreDestroy() {}
}
