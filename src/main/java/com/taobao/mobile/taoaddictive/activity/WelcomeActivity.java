/*
 * Entry screen: initData prepares the database, registers connectivity receivers and asks
 * LocationService for the current location. Its callback starts MainActivity for a result, passing
 * the location (null on failure) and the address text. The welcome screen stays underneath and
 * finishes only when MainActivity returns R.id.main_exit as its result code.
 */
package com.taobao.mobile.taoaddictive.activity;

import android.content.Intent;
import android.location.Location;
import android.widget.Toast;

import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.activity.abs.BaseActivity;
import com.taobao.mobile.taoaddictive.db.DatabaseHelper;
import com.taobao.mobile.taoaddictive.service.LocationService;
import com.taobao.mobile.taoaddictive.service.LocationService.ILocatedCallback;
import com.taobao.mobile.taoaddictive.util.Constants;
import com.taobao.mobile.taoaddictive.util.NetworkUtil;

/**
 * 启动页: 准备数据库和网络监听, 定位后打开主界面; 主界面确认退出 (R.id.main_exit) 时一起关闭
 */
public class WelcomeActivity extends BaseActivity {

	/**
	 * Request code matched in onActivityResult to pick out MainActivity's result.
	 */
	static final int REQUEST_MAIN = 100;

	private ILocatedCallback locatedCallback = new ILocatedCallback() {
		@Override
		public void onLocated(Location loc, String locStr, String poiName) {
			// 定位失败时主界面使用默认中心点
			if (loc == null) {
				Toast.makeText(getContext(), R.string.locating_failed, Toast.LENGTH_LONG).show();
			}
			Intent intent = new Intent(getContext(), MainActivity.class);
			intent.putExtra(Constants.MAPPING_KEY_LOCATION, loc);
			intent.putExtra("GeoAddress", locStr);
			startActivityForResult(intent, REQUEST_MAIN);
		}
	};

	@Override
	protected String getPageName() {
		return "welcome_page";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_welcome;
	}

	@Override
	protected void initViews() {
	}

	@Override
	protected void initData() {
		DatabaseHelper.init(getApplicationContext());
		NetworkUtil.regConnectivityReceiver(this);
		LocationService.getCurrentLocation(this, locatedCallback);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as returning with back, leaves this screen showing.
		if (requestCode == REQUEST_MAIN && resultCode == R.id.main_exit) {
			finish();
		}
	}
}
