/*
 * Turns the fields of a network trace line into readable text naming the event, the page taken
 * from the page segment by NameUtils, and the two arguments.
 */
package com.taobao.statistic.translate;

import com.taobao.statistic.library.NameUtils;

/**
 * 网络事件信息转换器
 */
class NetworkLogTranslator {
	/**
	 * Builds the readable text for network events (4000–4999). An unknown ID returns "" and the
	 * output has no closing brace.
	 */
	static String translateNetwork(int eventID, String pageName, String arg1,
			String arg2, String arg3, String kvs) {
		String transLog = "";
		switch (eventID) {
		// NETWORK_SEARCH_KEYWORD
		case 4001:
			// For 4001, arg1 is the search type and arg2 the keyword as TBS writes them; arg3 and
			// kvs are not used.
			transLog = String.format("(%s){Page:%s,Type:%s,Keyword:%s",
					"NETWORK_SEARCH_KEYWORD", NameUtils.extractPageName(pageName), arg1, arg2);
			break;
		}
		return transLog;
	}
}
