/*
 * Builds the form-encoded body for a feedback post. getParamsMap collects the message, the
 * optional contact and device fields from Build, then adds a digest over them. getBytes
 * URL-encodes each entry into key=value pairs joined by ampersands.
 */
package com.taobao.mobile.taoaddictive.entity;

import android.koubei.Build;
import android.text.TextUtils;

import com.taobao.mobile.taoaddictive.util.Log;
import com.taobao.wireless.android.utils.ParameterDigestUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Feedback {

	final String CLIENT_NAME = "tao_addictive";
	
	static final String MAPPING_KEY_FEEDBACK_CONTACT = "contact_info";
	static final String MAPPING_KEY_FEEDBACK_SOURCE = "source";
	static final String MAPPING_KEY_FEEDBACK_CONTENT = "feedback";
	static final String MAPPING_KEY_FEEDBACK_CLIENT_NAME = "client_name";
	
	final static String CONTENT_CHARSET = "UTF-8";
	
	String contact = "";
	String source;
	String feedback;
	
	public Feedback(String feedback) {
		this.feedback = feedback;
		this.source = CLIENT_NAME;
	}
	
	public Map<String, Object> getParamsMap() {
		
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put(MAPPING_KEY_FEEDBACK_CONTENT, feedback);
		// An empty or null contact is left out of the map.
		if (!TextUtils.isEmpty(contact)) {
			map.put(MAPPING_KEY_FEEDBACK_CONTACT, contact);
		}
		
		map.put("imei", Build.CLIENT_IMEI);
		map.put("imsi", Build.CLIENT_IMSI);
		map.put(MAPPING_KEY_FEEDBACK_CLIENT_NAME, Build.CLIENT_APP_NAME);
		map.put("client_version", Build.CLIENT_VERSION);
		map.put("client_source", "android");
		map.put("api_version", "1.0");
		map.put("client_type", "2");
		map.put("screenW", Build.CLIENT_SCREEN_W);
		map.put("screenY", Build.CLIENT_SCREEN_H);
		
		map.remove("digest");
		
		// The digest is computed over the entries present at this point, then stored under
		// "digest".
		String digest = ParameterDigestUtils.digest(map, "YOUR_DIGEST_SECRET");
		map.put("digest", digest);
		
		return map;
	}
	
	public byte[] getBytes() {
		
		StringBuilder sb = new StringBuilder();
		Map<String, Object> map = getParamsMap();
		
		Set<Map.Entry<String, Object>> set = map.entrySet();
		Iterator<Map.Entry<String, Object>> itr = set.iterator();
		
		try {
			while (itr.hasNext()) {
				Map.Entry<String, Object> e = itr.next();
				// Values pass through String.valueOf, so a null value is sent as the text "null";
				// entry order follows HashMap iteration.
				String value = URLEncoder.encode(String.valueOf(e.getValue()), CONTENT_CHARSET);
				
				sb.append(e.getKey())
				.append("=")
				.append(value)
				.append("&");
			}
			
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Drops the trailing ampersand after the last pair.
		String postData = sb.substring(0, sb.length() - 1);
		Log.d("Feedback", "post data encoded >>> " + postData);
		// The encoded text is ASCII, so the platform default charset used here yields the same
		// bytes.
		return postData.getBytes();
		
	}
	
}
