/*
 * Template for plain activities: onCreate runs a fixed order of hooks, and subclasses supply the
 * layout id, the view lookups and the data loading. TBS page events follow the lifecycle: create,
 * enter on resume, leave on pause, back on Back, and destroy. Subclasses also get shared result
 * codes and a preferences helper.
 */
package com.taobao.mobile.taoaddictive.activity.abs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.taobao.mobile.taoaddictive.util.SharedPreferenceHelper;
import com.taobao.statistic.TBS;

/**
 * 抽像Activity封装 基础功能如下：
 * 1.统一的 SetContentView
 * 2.统一的 setTitle
 * 3.TBS 打开页面统计
 * 4.TBS 关闭页面统计
 * 
 */
public abstract class BaseActivity extends Activity {

	/**
	 * Result codes that subclasses pass to setResult: 0 for a finished choice and 1 for a cancel.
	 */
	public static final int ACTIVITY_RESULT_COMPLETE = 0;
	public static final int ACTIVITY_RESULT_CANCELED = 1;

	private SharedPreferenceHelper spHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The order is fixed: headline hook, TBS create, preferences helper, layout, initViews,
		// then initData, so initData can use views found in initViews.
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

	/**
	 * Returns the activity itself, which subclasses pass to adapters, daos and utilities.
	 */
	protected Context getContext() {
		return this;
	}

	public SharedPreferenceHelper getSharedPreferenceHelper() {
		return spHelper;
	}

	/**
	 * 设置页面标题头
	 */
	protected void onCreateHeadline() {
	}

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
	public void onBackPressed() {
		// Subclasses that override Back must call super to keep this event.
		TBS.Page.goBack();
		super.onBackPressed();
	}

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
		// TBS is told first, then the subclass cleanup hook runs, and the platform teardown comes
		// last.
		TBS.Page.destroy(getClassName());

		onPreDestroy();

		super.onDestroy();
	}

	protected void onPreDestroy() {

	}
}
