/*
 * Declares LocationInfo, a class with no fields or methods.
 */
package com.taobao.mobile.taoaddictive.entity;

public class LocationInfo {
	
}
