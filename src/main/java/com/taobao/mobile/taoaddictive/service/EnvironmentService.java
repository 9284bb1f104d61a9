/*
 * Static environment checks: the base check always returns 0, and the network check delegates to
 * NetworkUtil.
 */
package com.taobao.mobile.taoaddictive.service;

import android.content.Context;

import com.taobao.mobile.taoaddictive.util.NetworkUtil;

public class EnvironmentService {

	public static int checkBaseEnvironment(Context context){
		return 0;
	}
	
	public static boolean checkNetwork(Context context){
		return NetworkUtil.isNetworkAvailable(context);

	}
}
