/*
 * Checks for a newer client version. Each request sends device and client fields, together with a
 * digest over them, as UTF-8 URL-encoded parameters to the upgrade URL. A reply with status "ok"
 * fills an Upgrade from update_datas. checkUpdate then sets needUpdate when the latest version
 * differs from Build.CLIENT_VERSION. The upgrade and needUpdate fields keep their last values when
 * a later reply is not ok.
 */
package com.taobao.mobile.taoaddictive.webrpc;

import android.content.Context;
import android.koubei.Build;
import android.taobao.apirequest.ApiProperty;

import com.taobao.mobile.taoaddictive.entity.FilterParams;
import com.taobao.mobile.taoaddictive.entity.SearchParams;
import com.taobao.mobile.taoaddictive.entity.Upgrade;
import com.taobao.mobile.taoaddictive.util.Constants;
import com.taobao.mobile.taoaddictive.util.Log;
import com.taobao.wireless.android.utils.ParameterDigestUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upgrade更新
 */
public class UpgradeCheckConnHelper extends AbsConnectorHelper {

	static final String CONTENT_CHARSET = "UTF-8";
	
	UpgradeApiProperty apiProperty;
	Upgrade upgrade;
	private boolean needUpdate;
	
	public UpgradeCheckConnHelper(Context context) {
		super(context);
		apiProperty = new UpgradeApiProperty();
	}
	
	public ResponseStatus checkUpdate(){
		apiProperty.setRetryTimes(3);
		doRequest();
		// needUpdate changes only when the parsed upgrade reports "correct"; for example,
		// CLIENT_VERSION 1.0 against a latest version of 1.1 sets it true, and equal versions set
		// it false.
		if(upgrade != null && "correct".equals(upgrade.valueStatus)){
			needUpdate = !Build.CLIENT_VERSION.equals(upgrade.getLatestVersion());
		}
		
		return getResponseStatus();
	}
	
	public boolean hasNeedUpdate(){
		return needUpdate;
	}
	
	public Upgrade getUpgradeInfo(){
		return upgrade;
	}
	
	
	private byte[] makeUpdateCheckData(){
		StringBuilder sb = new StringBuilder();
		
		Set<Map.Entry<String,Object>> set = getParamsMap().entrySet();
		Iterator<Map.Entry<String,Object>> it = set.iterator();
		try{
			while(it.hasNext()){
				Map.Entry<String,Object> e = it.next();
				// Values are URL-encoded in UTF-8 while keys are written as they are, giving pairs
				// such as client_type=2&.
				String value = URLEncoder.encode(String.valueOf(e.getValue()), CONTENT_CHARSET);
				sb.append(e.getKey()).append("=").append(value).append("&");
			}
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		
		// Drops the ampersand after the last pair; for example, a=1&b=2& becomes a=1&b=2.
		String params = sb.substring(0, sb.length() - 1);
		Log.d("checkUpdate", "post data encoded >>> " + params);
		
		return params.getBytes();
	}

	public Map<String,Object> getParamsMap(){
		HashMap<String, Object> map = new HashMap<String,Object>();
		map.put("imei", Build.CLIENT_IMEI);
		map.put("imsi", Build.CLIENT_IMSI);
		map.put("client_name", Build.CLIENT_APP_NAME);
		// The current time makes every map, and therefore its digest, differ from the one built
		// before.
		map.put("update_date", System.currentTimeMillis());
		map.put("client_version", Build.CLIENT_VERSION);
		map.put("client_source", "android");	//* 安卓
		map.put("api_version", "1.0");
		map.put("client_type", "2");		//* 客户端类型
		//* 客户端分辨率
		map.put("screenW", Build.CLIENT_SCREEN_W);
		map.put("screenY", Build.CLIENT_SCREEN_H);
		//* 防篡改验证
		map.remove("digest");	//* 避免生成digest之前有该digest字段
		// The digest covers every entry put above, so a new parameter must be added before this
		// line to be covered by it.
		map.put("digest", ParameterDigestUtils.digest(map, 
				"DIGEST_KEY_PLACEHOLDER"
				)
			);
		
		return map;
	}
	
	@Override
	protected void paseResponse(String responseStr, ResponseStatus resp) throws JSONException {
		JSONObject jsono = new JSONObject(responseStr);
		String status = jsono.getString("status");
		// Any other status leaves resp.status at 0 (STATUS_NO_DATA) and keeps the previous upgrade
		// object.
		if(status.equals("ok")){
			resp.status = ResponseStatus.STATUS_CORRECT;
			resp.msg = status;
			
			
			JSONObject data = jsono.getJSONObject("update_datas");
			upgrade = new Upgrade();
			upgrade.fillFromJSONObject(data);
		}
	}
	
	@Override
	protected String getApiBaseUrl() {
		return Constants.upgradeUrl;
	}

	@Override
	protected ApiProperty getApiProperty() {
		return apiProperty;
	}

	@Override
	protected void setParams(TaoApiRequest request) {
		// Builds a fresh map, with a new timestamp and digest, each time a request URL is made.
		Set<Map.Entry<String,Object>> set = getParamsMap().entrySet();
		Iterator<Map.Entry<String,Object>> it = set.iterator();
		try{
			while(it.hasNext()){
				Map.Entry<String,Object> e = it.next();
				String value = URLEncoder.encode(String.valueOf(e.getValue()), CONTENT_CHARSET);
				request.addParams(e.getKey(), value);
			}
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
	}

	@Override
	public void scan(SearchParams search, FilterParams filter) {
		
	}
	
	
	class UpgradeApiProperty extends ApiProperty{
		void setPostData(byte[] data){
			m_postData = data;
		}
	}

}
