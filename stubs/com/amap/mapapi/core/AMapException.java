/*
 * Stand-in for the map SDK's exception (stubs/, not the SDK's code).
 */
package com.amap.mapapi.core;

public class AMapException extends Exception {
	public AMapException(String message) {
		super(message);
	}
}
