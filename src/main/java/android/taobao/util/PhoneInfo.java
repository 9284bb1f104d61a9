/*
 * Reads device identifiers through Android system services; the getOriginal methods pass through
 * what the system returns, and getImei layers fallbacks on top.
 */
package android.taobao.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备信息. getOriginal* 返回设备的原值 (可能为 null); getImei 总有值, 可用作密钥.
 */
public class PhoneInfo {
	public static String getOriginalImei(Context context) {
		try {
			// Without the phone-state permission this throws SecurityException, which reads as
			// null here.
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static String getOriginalImsi(Context context) {
		try {
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * 没有 IMEI 时依次用 Android ID, 再用全零串
	 */
	public static String getImei(Context context) {
		String imei = getOriginalImei(context);
		// An empty IMEI is treated like a missing one, so the Android ID is tried next.
		if (imei == null || imei.length() == 0) {
			imei = getAndroidId(context);
		}
		return imei == null || imei.length() == 0 ? "000000000000000" : imei;
	}

	public static String getLocalMacAddress(Context context) {
		// Uses the application context for the Wi-Fi service; null when the service or its
		// connection info is unavailable.
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		return info == null ? null : info.getMacAddress();
	}

	public static String getSerialNum() {
		return Build.SERIAL;
	}

	public static String getAndroidId(Context context) {
		// Read from Settings.Secure on each call; the result may be null.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
