/*
 * Hosts the settings screen built from preference_config and reports page create, enter, leave and
 * destroy to TBS.Page in step with the lifecycle.
 */
package com.taobao.mobile.taoaddictive.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.util.Constants;
import com.taobao.statistic.TBS;

/**
 * 设置: 节省流量开关 (config_key_limit_data). 存在应用配置文件中, 离开页面时由 Constants 重新读取.
 */
public class PreferenceConfigActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TBS.Page.create(getClass().getName(), "preference_config_page");
		// Must come before addPreferencesFromResource so the preferences read and write the same
		// named file that SharedPreferenceHelper uses.
		getPreferenceManager().setSharedPreferencesName(getString(R.string.share_preference_key));
		addPreferencesFromResource(R.xml.preference_config);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TBS.Page.enter(getClass().getName());
	}

	@Override
	protected void onPause() {
		TBS.Page.leave(getClass().getName());
		Constants.initStatus(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		TBS.Page.destroy(getClass().getName());
		super.onDestroy();
	}
}
