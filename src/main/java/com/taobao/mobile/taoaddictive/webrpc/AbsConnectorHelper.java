/*
 * Base class for the request helpers. A subclass supplies the base URL, the URL params, any data
 * params and the ApiProperty, and turns the decoded reply text into a ResponseStatus. doRequest
 * builds the URL with getApiUrl, connects through ApiRequestMgr, and passes the reply bytes to
 * syncPaser. syncPaser decodes them with getPaseCharset and calls paseResponse. The result, status
 * and parseFailure fields are overwritten by every request, so callers read them after doRequest
 * returns and before the next request starts.
 */
package com.taobao.mobile.taoaddictive.webrpc;

import android.content.Context;
import android.taobao.apirequest.ApiProperty;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResult;
import android.taobao.apirequest.ConnectorHelper;

import com.taobao.mobile.taoaddictive.entity.FilterParams;
import com.taobao.mobile.taoaddictive.entity.SearchParams;
import com.taobao.mobile.taoaddictive.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsConnectorHelper implements ConnectorHelper{

	ApiRequestMgr apiReqMgr;
	/**
	 * Raw reply of the latest request; the generic catch in syncPaser reports its resultCode when
	 * no more specific exception matched.
	 */
	ApiResult result;
	ResponseStatus status;

	/**
	 * Reset at the start of every parse and set by each catch branch; subclasses check it right
	 * after doRequest to decide whether their parsed fields can be used.
	 */
	protected boolean parseFailure = false;

	public AbsConnectorHelper(Context context) {
		apiReqMgr = ApiRequestMgr.getInstance();
	}

	@Override
	public final String getApiUrl() {
		TaoApiRequest request = new TaoApiRequest();
		Map<String, String> data = getDataParams();
		
		// Data params go into the request first, where TaoApiRequest later folds them into one
		// JSON-valued "data" parameter; setParams then adds the plain URL parameters.
		if (data != null && !data.isEmpty()) {
			Iterator<Map.Entry<String, String>> iter = data.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				request.addDataParam(entry.getKey().toString(), entry.getValue().toString());
			}
		}
		setParams(request);
		return request.generalRequestUrl(getApiBaseUrl());
	}

	/**
	 * 请求的数据参数
	 */
	protected Map<String, String> getDataParams() {
		return null;
	}

	protected abstract void setParams(TaoApiRequest request);

	protected abstract String getApiBaseUrl();

	public final void doRequest() {
		result = ApiRequestMgr.getInstance().syncConnect(getApiUrl(), getApiProperty());
		status = syncPaser(result.bytedata);
	}

	public ResponseStatus getResponseStatus() {
		return status;
	}

	protected ApiProperty getApiProperty() {
		return null;
	}

	@Override
	public ResponseStatus syncPaser(byte[] all) {
		ResponseStatus status = new ResponseStatus();
		parseFailure = false;

		try {
			String str = new String(all, getPaseCharset());
			Log.d("ApiResult", "ApiReturn >>> " + str);
			// A reply that decodes to an empty string gives a null status, so getResponseStatus
			// can return null while parseFailure stays false.
			if (str.length() < 1) {
				status = null;
			} else {
				paseResponse(str, status);
			}

		} catch (UnsupportedEncodingException e) {
			status.status = ResponseStatus.STATUS_INCORRECT_DATA;
			e.printStackTrace();
			parseFailure = true;
		} catch (JSONException e) {
			status.status = ResponseStatus.STATUS_INCORRECT_DATA;
			e.printStackTrace();
			parseFailure = true;
		} catch (NullPointerException e) {
			status.status = ResponseStatus.STATUS_ERROR_NETWORK;
			e.printStackTrace();
			parseFailure = true;
		} catch (Exception e) {
			status.status = result.resultCode;
			e.printStackTrace();
			parseFailure = true;
		}
		return status;
	}

	protected abstract void paseResponse(String str, ResponseStatus resp) throws JSONException;

	protected String getPaseCharset() {
		return "UTF-8";
	}

	protected void paseFromJSONObject(JSONObject jsono) throws JSONException {

	}

	public abstract void scan(SearchParams search, FilterParams filter);
}
