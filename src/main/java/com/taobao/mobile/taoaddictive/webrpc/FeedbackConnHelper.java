/*
 * Posts feedback bytes as the request body to the feedback URL and reports whether the server
 * answered with status "ok".
 */
package com.taobao.mobile.taoaddictive.webrpc;

import android.content.Context;
import android.taobao.apirequest.ApiProperty;

import com.taobao.mobile.taoaddictive.entity.FilterParams;
import com.taobao.mobile.taoaddictive.entity.SearchParams;
import com.taobao.mobile.taoaddictive.util.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackConnHelper  extends AbsConnectorHelper{
	
	/**
	 * One property object is reused, so each postFeedback call overwrites the post data of the
	 * previous one.
	 */
	FeedbackApiProperty apiProperty = new FeedbackApiProperty();

	public FeedbackConnHelper(Context context) {
		super(context);
	}

	@Override
	protected void paseResponse(String responseStr, ResponseStatus resp) throws JSONException {
		JSONObject jsono = new JSONObject(responseStr);
		String status = jsono.getString("status");
		// Any other status string leaves resp.status at its default 0, which is STATUS_NO_DATA,
		// and leaves msg null; a missing "status" key gives STATUS_INCORRECT_DATA instead.
		if(status.equals("ok")){
			resp.status = ResponseStatus.STATUS_CORRECT;
			resp.msg = status;
		}
	}

	public ResponseStatus postFeedback(byte[] feedbackBytes){
		apiProperty.setPostData(feedbackBytes);
		doRequest();
		return getResponseStatus();
	}
	
	@Override
	protected String getApiBaseUrl() {
		return Constants.feedbackUrl;
	}

	@Override
	protected void setParams(TaoApiRequest request) {}

	@Override
	protected ApiProperty getApiProperty() {
		return apiProperty;
	}

	@Override
	public void scan(SearchParams search, FilterParams filter) {
		
	}
	
	class FeedbackApiProperty extends ApiProperty{
		void setPostData(byte[] data){
			m_postData = data;
		}
	}
}
