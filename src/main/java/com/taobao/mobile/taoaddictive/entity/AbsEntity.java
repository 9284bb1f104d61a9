/*
 * Base type for entities filled from a JSON object, sharing one status string.
 */
package com.taobao.mobile.taoaddictive.entity;

import org.json.JSONObject;

/**
 * 用于描述api返回的json中的数据，并提供转换功能
 * 如淘宝city信息api返回的json中的信息
 *
 */
public abstract class AbsEntity {

	/**
	 * 解析json中的属性后，本信息是否可用
	 */
	public String valueStatus = "unassigned";
	
	public abstract void fillFromJSONObject(JSONObject jsono) ;
}
