/*
 * Builds the request for, and parses the reply of, the remote call that creates or refreshes a
 * device id. getApiUrl puts hardware identifiers into the request's data parameters and marks
 * whether this is a new device. syncPaser decodes the UTF-8 reply and extracts the device_id
 * field. DeviceIdManager builds one helper per attempt and passes it to ApiConnector.
 */
package android.taobao.deviceid;

import android.content.Context;
import android.os.Build;
import android.taobao.connector.ApiResponse;
import android.taobao.connector.ConnectorHelper;
import android.taobao.tutil.TaoApiRequest;
import android.taobao.util.PhoneInfo;
import android.taobao.util.TaoLog;

public class CreateDeviceIdConnectorHelper implements ConnectorHelper {

	private Context context;
	private boolean newDevice;
	private String deviceId;
	private String apiUrl;
	/**
	 * Used when the caller passes a null or empty base URL.
	 */
	private String defaultApiUrl = "http://api.m.shop.example/rest/api3.do?";

	public CreateDeviceIdConnectorHelper(boolean isNewDevice, String oldId, Context context, String apiBaseUrl) {
		this.newDevice = isNewDevice;
		this.deviceId = oldId;
		this.context = context;
		this.apiUrl = apiBaseUrl;
		if (apiUrl == null || "".equals(apiUrl)) {
			this.apiUrl = defaultApiUrl;
		}
	}

	public String getApiUrl() {
		TaoApiRequest request = new TaoApiRequest();
		request.addParams("v", "1.0");
		request.addParams("api", "mtop.sys.createDeviceId");
		request.addDataParam("c0", Build.BRAND);
		request.addDataParam("c1", Build.MODEL);
		request.addDataParam("c2", PhoneInfo.getOriginalImei(context));
		request.addDataParam("c3", PhoneInfo.getOriginalImsi(context));
		request.addDataParam("c4", PhoneInfo.getLocalMacAddress(context));
		request.addDataParam("c5", PhoneInfo.getSerialNum());
		request.addDataParam("c6", PhoneInfo.getAndroidId(context));
		if (newDevice) {
			request.addParams("new_devices", "true");
		} else {
			request.addParams("new_devices", "false");
			// Only existing devices send the previous id given to the constructor.
			request.addParams("device_id", deviceId);
		}
		String url = request.generalRequestUrl(apiUrl);
		TaoLog.Logd("DeviceIdManager", "mydeviceId createurl:" + url);
		return url;
	}

	/**
	 * Returns "" when the reply reports failure or has no device_id, and null when decoding or
	 * parsing throws; otherwise returns the id. DeviceIdManager treats both "" and null as failure
	 * through isEmpty.
	 */
	public Object syncPaser(byte[] resopnseData) {
		String newDeviceId = "";
		try {
			ApiResponse response = new ApiResponse();
			String responseStr = new String(resopnseData, "UTF-8");
			TaoLog.Logv("Taobao", "mydeviceId create return:" + responseStr);
			if (response.parseResult(responseStr).success) {
				newDeviceId = response.data.optString("device_id");
			} else {
				TaoLog.Logd("deviceId", "mydeviceId errCode：" + response.errInfo);
			}
		} catch (Exception e) {
			newDeviceId = null;
		}
		return newDeviceId;
	}

}
