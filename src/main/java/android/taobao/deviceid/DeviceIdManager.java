/*
 * Keeps one device id per process. It loads the id from shared preferences or from an encrypted
 * file on external storage, and if neither yields one, requests it from a remote API on a
 * background task. init stores the context and ttid and starts run. run accepts a saved id only
 * when its stored ttid matches; otherwise it retries the request, pausing 5 seconds between
 * attempts, until an id arrives or the limit is hit. Success is broadcast with
 * ACTION_CREATE_NEW_DEVICEID and each failed attempt with the fail action. The running and
 * creating flags, shared between callers and the task, keep a second task from starting.
 */
package android.taobao.deviceid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.taobao.connector.ApiConnector;
import android.taobao.filecache.FileAccesser;
import android.taobao.threadpool2.SingleTask;
import android.taobao.util.Base64;
import android.taobao.util.DESede;
import android.taobao.util.PhoneInfo;
import android.taobao.util.TaoLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * @category 统一imei生成逻辑。
 */

public class DeviceIdManager implements Runnable {
	public static final String		ACTION_CREATE_NEW_DEVICEID			= 	"com.taobao.create.deviceid";
	public static final String		ACTION_CREATE_NEW_DEVICEID_FAIL			= 	"com.taobao.create.deviceid.fail";
	private Context					context;
	/**
	 * An empty value means no id is known; getDeviceId turns empty into null.
	 */
	private String					deviceId							= "";
	/**
	 * True while run executes; init and updateDeviceId check it before starting a task.
	 */
	private boolean					running								= false;
	/**
	 * Set once an id has been obtained and broadcast. It blocks later init calls from starting a
	 * task until updateDeviceId clears it.
	 */
	private boolean					creating							= false;
	/**
	 * Loop flag for run; setRunning(false) ends the loop after the current attempt.
	 */
	private boolean					retrying							= true;
	private String					ttid								= "";
	private String					userAgent							= "anclient";
	private boolean					newDevice							= false;
	/**
	 * Never reset, so every run, including those started by updateDeviceId, shares the same
	 * maxRetryNum budget.
	 */
	private int						retryCount							= 0;
	/**
	 * Previous id sent with the request. It is set from stored info whose ttid differs, by
	 * updateDeviceId, and by saveDeviceId.
	 */
	private String					oldDeviceId;
	private String					savedTtid;
	private static DeviceIdManager	instance;
	private String					apiBaseUrl							= "";
	/**
	 * A zero or negative value is replaced by 1000 when run starts.
	 */
	private int						maxRetryNum							= 10;

	private DeviceIdManager() {

	}

	/**
	 * 获得单例对象
	 * 
	 * @return
	 */
	public synchronized static DeviceIdManager getInstance() {
		if (instance == null) {
			instance = new DeviceIdManager();
		}
		return instance;
	}

	/**
	 * 获得deviceId
	 * 
	 * @return deviceId or null
	 */
	public String getDeviceId() {
		return isEmpty(deviceId) ? null : deviceId;
	}

	/**
	 * 初始化deviceIdManager，并在后台线程获取deviceId
	 * 
	 * @param context
	 * @param ttid
	 * @param isNewDevice
	 */
	public void init(Context context, String ttid, boolean isNewDevice) {
		TaoLog.Logd("DeviceIdManager", "mydeviceId start runing：" + running + " creating:" + creating + " deviceId:" + this.deviceId);
		this.context = context.getApplicationContext();
		this.ttid = ttid;
		this.newDevice = isNewDevice;
		// A later init only refreshes the context, ttid and newDevice while a task is running or
		// after an id has been obtained.
		if (!running && !creating) {
			SingleTask task = new SingleTask(this, 1);
			task.start();
		}
	}

	public static boolean isEmpty(String s) {
		if (s == null || s.length() == 0)
			return true;
		else
			return false;
	}

	public void run() {
		TaoLog.Logd("DeviceIdManager", "mydeviceId Thread run");
		running = true;
		// Null when nothing is stored or reading fails; otherwise two entries (id, ttid), which
		// may both be null.
		String[] deviceinfo = readDeviceInfo();
		if (deviceinfo != null && deviceinfo.length == 2) {
			savedTtid = deviceinfo[1];
			// 判断ttid是否一致，如果不一致则不去读deviceId,但deviceId保存
			if (ttid != null && ttid.equals(savedTtid)) {
				deviceId = deviceinfo[0];
			} else {
				TaoLog.Logi("DeviceIdManager", "mydeviceId  ttid difference ");

				oldDeviceId = deviceinfo[0];
			}
		}
		// A reused id is broadcast without being saved again.
		if (!isEmpty(deviceId)) {
			running = false;
			creating = true;
			Intent intent = new Intent(ACTION_CREATE_NEW_DEVICEID);
			intent.putExtra("deviceId", deviceId);
			context.sendBroadcast(intent);
			return;
		}
		retrying = true;
		if (maxRetryNum <= 0) {
			maxRetryNum = 1000;
		}
		while (retrying) {
			// Example: with maxRetryNum 10, at most 10 attempts are made in total, counted across
			// all runs.
			if (retryCount >= maxRetryNum)
				break;
			retryCount++;
			try {
				TaoLog.Logd("DeviceIdManager", "mydeviceId start begin connection oldDeviceId:" + oldDeviceId);
				// A known previous id always turns the request into one for an existing device,
				// whatever init passed.
				if (!isEmpty(oldDeviceId))// 解决getDevice提取的时候  ttid不一致  所以这里新生成不需要新的deviceId
					newDevice = false;
				CreateDeviceIdConnectorHelper helper = new CreateDeviceIdConnectorHelper(newDevice, oldDeviceId, context, apiBaseUrl);
				// The connector's result is syncPaser's value, so null or "" means this attempt
				// failed.
				deviceId = (String) new ApiConnector(context.getApplicationContext(), userAgent, helper, null).syncConnect(null, null,
						1);
				TaoLog.Logi("DeviceIdManager", "mydeviceId create deviceId :" + deviceId);
				if (!isEmpty(deviceId)) {
					// Stored in preferences and in the external file before the success broadcast.
					saveDeviceId(deviceId);
					retrying = false;
					creating = true;
					Intent intent = new Intent(ACTION_CREATE_NEW_DEVICEID);
					intent.putExtra("deviceId", deviceId);
					context.sendBroadcast(intent);
					TaoLog.Logd("DeviceIdManager", "send BroadCast");
				} else {
					Intent intent = new Intent(ACTION_CREATE_NEW_DEVICEID_FAIL);
					context.sendBroadcast(intent);
					TaoLog.Logd("DeviceIdManager", "send BroadCast");
				}
			} catch (Exception e) {
				Intent intent = new Intent(ACTION_CREATE_NEW_DEVICEID_FAIL);
				context.sendBroadcast(intent);
				e.printStackTrace();
			}
			// Pauses only when no id has been obtained.
			if (!creating)
				try {
					TaoLog.Logi("DeviceIdManager", "mydeviceId Thread.sleep(10000)");
					// 线程睡眠5秒重试
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
		running = false;
	}

	/**
	 * 控制线程重试获取deviceId
	 * 
	 * @param retrying
	 */
	public void setRunning(boolean r) {
		// Sets the retry flag; false stops run at its next loop check.
		this.retrying = r;
	}

	/**
	 * 建议设置，UA设置错误，会拿不到c端的deviceid
	 * 
	 * @param userAgent
	 */
	public void setUserAgent(String ua) {
		this.userAgent = ua;
	}

	/**
	 * 最大获取deviceId重试次数
	 * 
	 * @param count
	 */
	public void setmMaxTryNum(int count) {
		this.maxRetryNum = count;
	}

	/**
	 * 设置创建deviceId所用的接口地址，为空时使用默认地址
	 * 
	 * @param url
	 */
	public void mApiBaseUrl(String url) {
		this.apiBaseUrl = url;
	}

	/**
	 * Treats the literal "null" as null, then reports a match when both values are empty, or both
	 * are non-empty and equal. Example: saved "" and new null match; saved "a" and new "" do not.
	 */
	private boolean isSameValue(String savedValue, String newValue) {
		if ("null".equals(savedValue)) {
			savedValue = null;
		}
		if ("null".equals(newValue)) {
			newValue = null;
		}
		if (savedValue != null && newValue != null && !savedValue.equals(newValue)) {
			return false;
		} else if (isEmpty(savedValue) && !isEmpty(newValue)) {
			return false;
		} else if (!isEmpty(savedValue) && isEmpty(newValue)) {
			return false;
		} else {
			return true;
		}

	}

	@SuppressWarnings("null")
	private boolean isSameDevice(JSONObject readObject) {
		if (readObject != null) {
			String saved_imei = readObject.optString("imei");
			String saved_imsi = readObject.optString("imsi");
			String saved_mac = readObject.optString("mac_address");
			String saved_androidId = readObject.optString("android_id");
			String saved_serialNmu = readObject.optString("serial_num");

			String newImei = PhoneInfo.getOriginalImei(context);
			String newImsi = PhoneInfo.getOriginalImsi(context);
			String newMac = PhoneInfo.getLocalMacAddress(context);
			String newAndroidId = PhoneInfo.getAndroidId(context);
			String newSerialNum = PhoneInfo.getSerialNum();
			if (!isSameValue(saved_imei, newImei)) {
				TaoLog.Logd("DeviceIdManager", "imei diffenec: imei=" + saved_imei + "  orginImei:" + newImei);
				return false;
			} else if (!isSameValue(saved_imsi, newImsi)) {
				TaoLog.Logd("DeviceIdManager", "imsi diffenec: imsi=" + saved_imsi + "  orginImsi:" + newImsi);
				return false;
			}
			else if (!isSameValue(saved_androidId, newAndroidId)) {
				TaoLog.Logd("DeviceIdManager", "android_id diffenec: android_id=" + saved_androidId + "  orginAndroid_id:"
						+ newAndroidId);
				return false;
			} else if (!isSameValue(saved_serialNmu, newSerialNum)) {
				TaoLog.Logd("DeviceIdManager", "serial_nmu diffenec: serial_nmu=" + saved_serialNmu + "  orginSerial_num:"
						+ newSerialNum);
				return false;
			} else {

				return true;
			}

		} else {
			return false;
		}

	}

	/**
	 * Moves the current id into oldDeviceId for the next request, wipes both stores, and clears
	 * creating first so that an idle manager passes the guard and starts a new task.
	 */
	public void updateDeviceId() {
		{
			oldDeviceId = deviceId;
			deviceId = null;
			creating = false;
			TaoLog.Logi("DeviceIdManager", "updateDeviceId  oldDeviceId" + oldDeviceId);
			clearPrefDeviceId();
			deleteSdDeviceInfo();
			if (!running && !creating) {
				setRunning(true);
				SingleTask task = new SingleTask(this, 1);
				task.start();
			}
		}
	}

	/**
	 * Reads preferences first, then the external file. It returns null when nothing is stored or
	 * any step throws, including unreadable or undecryptable file contents that fail JSON parsing.
	 */
	private String[] readDeviceInfo() {
		String[] result = new String[2];
		try {
			SharedPreferences deviceIdStore = context.getSharedPreferences("deviceId_store", Context.MODE_PRIVATE);
			String prefDeviceInfo = deviceIdStore.getString("deviceId_jsoniInfo", "");
			TaoLog.Logi("DeviceIdManager", "mydeviceId  getSharedPreferences  deviceInfo:" + prefDeviceInfo);

			if (!isEmpty(prefDeviceInfo)) {
				JSONObject readObject = new JSONObject(prefDeviceInfo);
				String id = readObject.optString("deviceId");
				String ttid = readObject.optString("ttid");
				// Any non-empty preference entry is accepted; missing keys come back as "" from
				// optString.
				if (!isEmpty(prefDeviceInfo)) {
					result[0] = id;
					result[1] = ttid;
					return result;
				}
			}
			if (isSdCardMounted()) {
				byte[] readByte = FileAccesser.read(getSdDeviceInfoPath());
				String str = new String(readByte);
				TaoLog.Logi("DeviceIdManager", "mydeviceId  getsd  deviceInfo:" + str);
				str = decodeDeviceInfo(str);
				TaoLog.Logi("DeviceIdManager", "mydeviceId  getsd  unsign deviceInfo:" + str);

				if (!isEmpty(str)) {
					JSONObject readObject = new JSONObject(str);
					if (isSameDevice(readObject)) {
						TaoLog.Logi("DeviceIdManager", "mydeviceId  getsd  deviceInfo same");
						String id = readObject.optString("deviceId");
						String ttid = readObject.optString("ttid");
						result[0] = id;
						result[1] = ttid;
						return result;
					} else {
						TaoLog.Logi("DeviceIdManager", "mydeviceId  getsd  deviceInfo difference");
						// Returns two nulls; run then sets oldDeviceId to null and requests a
						// fresh id.
						deleteSdDeviceInfo();
						return result;
					}
				}
			}
		} catch (Exception e) {

			result = null;
		}
		return null;
	}

	/**
	 * Text that starts with "{" and ends with "}" is treated as plain JSON: it is rewritten
	 * encrypted and returned unchanged. Any other text is Base64-decoded and decrypted with DESede
	 * keyed by the IMEI bytes. On any exception the input is returned as is.
	 */
	private String decodeDeviceInfo(String unsignStr) {
		try {
			if (!isEmpty(unsignStr)) {
				String start = unsignStr.substring(0, 1);
				String end = unsignStr.substring(unsignStr.length() - 1);
				if ("{".equals(start) && "}".equals(end)) {
					// 明文数据，重新加密写回SD卡
					writeSdDeviceInfo(unsignStr);
				} else {
					byte[] b = DESede.decryptMode(PhoneInfo.getImei(context).getBytes(),
							Base64.decodeBase64(unsignStr.getBytes("ISO-8859-1")));
					String result = new String(b, "ISO-8859-1");
					return result;
				}

			}
		} catch (Exception e) {
			return unsignStr;
		}
		return unsignStr;

	}

	private void deleteSdDeviceInfo() {
		TaoLog.Logi("DeviceIdManager", "mydeviceId  deleteSdDeviceId");
		FileAccesser.delete(getSdDeviceInfoPath());
	}

	private void clearPrefDeviceId() {
		TaoLog.Logi("DeviceIdManager", "mydeviceId  deleteSharePreferenceId");
		SharedPreferences deviceIdStore = context.getSharedPreferences("deviceId_store", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = deviceIdStore.edit();
		// A null value removes the key, so readDeviceInfo then sees its "" default.
		ed.putString("deviceId_jsoniInfo", null);
		ed.commit();
	}

	/**
	 * Records the id together with the current hardware identifiers and ttid, which isSameDevice
	 * later compares. The record is stored as JSON in preferences and then encrypted on external
	 * storage.
	 */
	private void saveDeviceId(final String newDeviceId) {
		oldDeviceId = newDeviceId;
		Map map = new HashMap();
		map.put("deviceId", newDeviceId);
		map.put("imei", PhoneInfo.getOriginalImei(context));
		map.put("imsi", PhoneInfo.getOriginalImsi(context));
		map.put("mac_address", PhoneInfo.getLocalMacAddress(context));
		map.put("android_id", PhoneInfo.getAndroidId(context));
		map.put("serial_num", PhoneInfo.getSerialNum());
		map.put("ttid", ttid);
		SharedPreferences deviceIdStore = context.getSharedPreferences("deviceId_store", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = deviceIdStore.edit();
		JSONObject json = new JSONObject(map);
		TaoLog.Logi("DeviceIdManager", "mydeviceId savejson:" + json.toString());
		String sourceJson = json.toString();
		ed.putString("deviceId_jsoniInfo", sourceJson);
		ed.commit();
		writeSdDeviceInfo(sourceJson);
	}

	/**
	 * Encrypts the ISO-8859-1 bytes with DESede keyed by the IMEI, Base64-encodes the result, and
	 * writes it. Nothing happens without mounted external storage, and write failures are only
	 * logged.
	 */
	private void writeSdDeviceInfo(String sourceJson) {
		TaoLog.Logd("DeviceIdManager", "mydeviceId sign Save！");
		if (isSdCardMounted()) {
			TaoLog.Logi("DeviceIdManager", "mydeviceId isExistsSD:");
			try {
				if (sourceJson != null) {

					byte[] source = sourceJson.getBytes("ISO-8859-1");
					byte[] deployData = DESede.encryptMode(PhoneInfo.getImei(context).getBytes(), source);
					deployData = Base64.encodeBase64(deployData);
					String sign = new String(deployData, "ISO-8859-1");
					TaoLog.Logi("DeviceIdManager", "mydeviceId iwrite DeviceId  sign result:" + sign);
					try {
						FileAccesser.write(getSdDeviceInfoPath(), ByteBuffer.wrap(sign.getBytes()));
						TaoLog.Logi("DeviceIdManager", "mydeviceId iwrite DeviceId  success!");
					} catch (Exception e) {
						e.printStackTrace();
						TaoLog.Logd("DeviceIdManager", "mydeviceId write DeviceId  fail！");
					}
				}
			} catch (Exception e) {
			}

		}
	}

	private static Boolean isSdCardMounted() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	private String getSdDeviceInfoPath() {
		File path = Environment.getExternalStorageDirectory();
		String url = null;
		// A ttid containing this marker shares one folder at the storage root; any other ttid uses
		// a folder named after the app's package.
		if (ttid != null && ttid.indexOf("taobao_android") >= 0) {
			url = path.getAbsolutePath() + "/.deviceidInfo/info.dat";
		} else {
			url = path.getAbsolutePath() + "/" + context.getPackageName() + "/.deviceidInfo/info.dat";
		}
		return url;
	}
}
