/*
 * Turns page-category event IDs 2001–2004 and 2101–2103 into readable lines. Unknown IDs give "",
 * so the caller falls back to its NoMatch line. Each line opens with "(LABEL){" and leaves the
 * brace open for the caller to close after the Kvs.
 */
package com.taobao.statistic.translate;

import com.taobao.statistic.library.NameUtils;

/**
 * 页面事件信息转换器
 */
class PageLogTranslator {
	static String translatePage(int eventID, String pageName, String arg1,
			String arg2, String arg3, String kvs) {
		String transLog = "";
		switch (eventID) {

		/*************** PAGE    (20XX)  *****************/
		// PAGE_ENTER
		case 2001:
			// arg1 is shown as From and arg2 as By.
			transLog = String.format("(%s){Page:%s,From:%s,By:%s",
					"PAGE_ENTER", NameUtils.extractPageName(pageName), arg1,
					arg2);
			break;
		// PAGE_LEAVE
		case 2002:
			// The "ms" and "B" unit suffixes are written after arg1 and arg2, so both args must be
			// bare numbers.
			transLog = String.format("(%s){Page:%s,Resident:%sms,NetworkTraffic:%sB",
					"PAGE_LEAVE", NameUtils.extractPageName(pageName), arg1,
					arg2);
			break;
		// PAGE_CREATE
		case 2003:
			transLog = String.format("(%s){Page:%s,CreateInterval:%sms,SwitchInterval:%sms",
					"PAGE_CREATE", NameUtils.extractPageName(pageName), arg1,
					arg2);
			break;
		// PAGE_DESTROY
		case 2004:
			transLog = String.format("(%s){Page:%s,Resident:%sms",
					"PAGE_DESTORY", NameUtils.extractPageName(pageName),
					arg1);
			break;
		// PAGE_CONTROL_CLICKED
		case 2101:
			// A control ID is reduced to the part after its last "-" before formatting.
			arg1 = NameUtils.extractControlName(arg1);
			transLog = String.format("(%s){Page:%s,ControlName:%s",
					"PAGE_CTL_CLICKED",
					NameUtils.extractPageName(pageName), arg1);
			break;
		// PAGE_CONTROL_ITEM_SELECTED
		case 2102:
			arg1 = NameUtils.extractControlName(arg1);
			// Index comes from arg3, and arg2 is not shown for this event.
			transLog = String.format(
					"(%s){Page:%s,ControlName:%s,Index:%s",
					"PAGE_CTL_ITEM_SELECTED",
					NameUtils.extractPageName(pageName), arg1, arg3);
			break;
		// PAGE_CONTROL_LONG_CLICKED
		case 2103:
			arg1 = NameUtils.extractControlName(arg1);
			transLog = String.format("(%s){Page:%s,ControlName:%s",
					"PAGE_CTL_LONG_CLICKED",
					NameUtils.extractPageName(pageName), arg1);
			break;
		}
		
		return transLog;
	}
}
