/*
 * Calls a public static method by class name and method name through reflection, turning any
 * exception into null, so a method that itself returns null cannot be told apart from a failure.
 */
package com.taobao.statistic.util;

import java.lang.reflect.Method;

public class ReflectUtils {
	/**
	 * 反射调用静态方法, 类或方法不存在及调用失败时返回 null
	 */
	public static Object invokeStatic(String className, String methodName, Object[] args,
			Class<?>... parameterTypes) {
		try {
			Method m = Class.forName(className).getMethod(methodName, parameterTypes);
			return m.invoke(null, args);
		} catch (Exception e) {
			return null;
		}
	}
}
