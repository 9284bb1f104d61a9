/*
 * Formats the special-segment events 20001 and 20003, and any other ID gives "".
 * TraceLogTranslator routes IDs 20000 to 100999 here.
 */
package com.taobao.statistic.translate;

import com.taobao.statistic.library.NameUtils;

/**
 * 特事特办日志类型转换器
 */
class SpecialLogTranslator {
	static String translateSpecial(int eventID, String pageName, String arg1,
			String arg2, String arg3, String kvs) {
		String transLog = "";
		switch (eventID) {
		/*************** VIEWITEM    (200XX)  *****************/
		// viewitem详情页定位
		case 20001:
			// The item ID is arg3 and is printed before longitude (arg1) and latitude (arg2), so
			// the format arguments do not follow parameter order.
			transLog = String
					.format("(%s){Page:%s,ItemID:%s,Longitude:%s,Latitude:%s",
							"TAOBAO_VIEW_ITEM_LBS",
							NameUtils.extractPageName(pageName), arg3, arg1, arg2);
			break;

		/*************** COMMON    (20003)  *****************/
		// 页面内容变化埋点
		case 20003:
			transLog = String.format("(%s){Page:%s,arg1:%s,arg2:%s,arg3:%s",
					"PAGE_CONTENT_CHANGE",
					NameUtils.extractPageName(pageName), arg1, arg2, arg3);
			break;
		}
		return transLog;
	}
}
