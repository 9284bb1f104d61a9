/*
 * Decides whether a JSON server reply reports success by reading the entries of its "ret" array.
 */
package com.taobao.statistic.library;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器应答分析器
 */
public class ResponseChecker {

	public static boolean isSuccess(String jsonString) {
		boolean success = false;
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			JSONArray jsonArray = jsonObject.getJSONArray("ret");
			for (int i = 0, N = jsonArray.length(); i < N; i++) {
				String msgString = jsonArray.getString(i);
				int index = msgString.indexOf("::");
				// Only the first entry containing "::" decides the result, and entries without
				// "::" are skipped. "SUCCESS::ok" gives true, while "FAIL::x" stops the loop with
				// false.
				if (index >= 0) {
					String msg = msgString.substring(0, index);
					if ("SUCCESS".equals(msg)) {
						success = true;
					}
					break;
				}
			}
		} catch (JSONException e) {
			// Malformed JSON or a missing "ret" array leaves the result false.
			e.printStackTrace();
		}

		return success;
	}
}
