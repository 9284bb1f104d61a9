/*
 * Carries the outcome code and message of one reply from the parsers to their callers.
 */
package com.taobao.mobile.taoaddictive.webrpc;

public class ResponseStatus {
	/**没有错误，当时没有请求返回数据**/
	public static final int STATUS_NO_DATA = 0;
	
	/**
	 * Set by the feedback and upgrade parsers when the reply's status is "ok".
	 */
	public static final int STATUS_CORRECT = 1;
	/**返回数据有问题**/
	public static final int STATUS_INCORRECT_DATA = 2;
	/**网络错误**/
	public static final int STATUS_ERROR_NETWORK = -1;
	
	/**取值为上述几个定值*/
	public int status;
	public String msg; //不好的时候的提示消息
}
