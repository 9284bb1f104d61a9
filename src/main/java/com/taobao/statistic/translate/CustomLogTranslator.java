/*
 * Package-private hook for custom-type lines; its one static method ignores every argument.
 */
package com.taobao.statistic.translate;

/**
 * 自定义类型转换器. TBS 不写这一类事件, 任何 ID 都返回 "", 由调用方换成 NoMatch.
 */
class CustomLogTranslator {
	static String translateCustom(int eventID, String pageName, String arg1,
			String arg2, String arg3, String kvs) {
		return "";
	}
}
