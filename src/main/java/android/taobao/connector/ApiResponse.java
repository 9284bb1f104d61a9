/*
 * Parses an API reply string into a success flag, the first ret entry and the data object.
 */
package android.taobao.connector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开放接口的应答: {"ret":["CODE::说明"],"data":{...}}, CODE 为 SUCCESS 时成功
 */
public class ApiResponse {
	public boolean success;
	public String errInfo;
	public JSONObject data;

	/**
	 * Any parse failure, a missing ret array included, leaves success false with the exception
	 * message in errInfo; data stays null unless the reply's data is an object.
	 */
	public ApiResponse parseResult(String str) {
		success = false;
		data = null;
		try {
			JSONObject json = new JSONObject(str);
			errInfo = json.getJSONArray("ret").getString(0);
			success = errInfo.startsWith("SUCCESS::");
			data = json.optJSONObject("data");
		} catch (JSONException e) {
			errInfo = e.getMessage();
		}
		return this;
	}
}
