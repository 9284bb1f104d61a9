/*
 * Turns one raw trace line into a readable summary. translate splits the line on "||" and takes
 * page name, event ID, three args and kvs from sections 2 to 7, using "-" for any missing section.
 * translateSections then routes by eventID/1000 to a category translator and falls back to a
 * NoMatch line when none produces text. It closes every result with the Kvs section and "}". The
 * flag set by enableEventIdFormat changes that closing for all later calls.
 */
package com.taobao.statistic.translate;

import com.taobao.statistic.TrackLog;
import com.taobao.statistic.library.NameUtils;
import com.taobao.statistic.util.StringUtils2;

/**
 * 埋点数据解析器
 */
public class TraceLogTranslator {
	
	/**
	 * No method sets this back to false, so once enabled the format applies to every later
	 * translation in the process.
	 */
	private static boolean eventIdFormatEnabled = false;
	
	/**
	 * 是否在打印时打印eventId，而不是可读内容标记
	 */
	public static void enableEventIdFormat() {
		eventIdFormatEnabled = true;
	}

	/**
	 * 解析一条埋点日志
	 */
	public static String translate(String traceLog) {
		if(StringUtils2.isEmpty(traceLog)) {
			// Empty input gives null, not "".
			return null;
		}
		
		// The limit of 8 keeps any further "||" inside the last section, so kvs may contain the
		// delimiter, and sections 0 and 1 are unused. "a||b||x_Home||2001||p||q" gives pageName
		// "Home", eventID "2001", arg1 "p", arg2 "q", and "-" for arg3 and kvs.
		String[] logSections = traceLog.split("\\|\\|", 8);

		// 判断各个分段是否有越界情况发生
		String pageName = "-";
		String eventID = "-";
		String arg1 = "-";
		String arg2 = "-";
		String arg3 = "-";
		String kvs = "-";

		if (logSections.length > 2) {
			pageName = NameUtils.extractPageName(logSections[2]);
		}
		if (logSections.length > 3) {
			eventID = logSections[3];
		}
		if (logSections.length > 4) {
			arg1 = logSections[4];
		}
		if (logSections.length > 5) {
			arg2 = logSections[5];
		}
		if (logSections.length > 6) {
			arg3 = logSections[6];
		}
		if (logSections.length > 7) {
			kvs = logSections[7];
		}

		return translateSections(pageName, eventID, arg1, arg2, arg3, kvs);
	}
	
	
	/**
	 * An eventID that is no decimal integer, such as the "-" of a missing section, is taken as -1,
	 * which no translator knows, so the NoMatch line is given.
	 */
	private static String translateSections(String pageName, String eventID,
			String arg1, String arg2, String arg3, String kvs) {
		String transLog = "";
		
		int eventCode = -1;
		try {
			eventCode = Integer.parseInt(eventID);
		} catch (NumberFormatException e) {
			// left at -1
		}

		// 反解析出事件类型
		int catetory = eventCode / 1000;
		switch (catetory) {
		// ERROR
		case 0:
			transLog = ErrorLogTranslator.translateError(eventCode,
					pageName, arg1, arg2, arg3, kvs);
			if (StringUtils2.isEmpty(transLog)) {
				TrackLog.d("TraceLogTranslater", "Error:Can't translate the log.(Category:Error,EventID:" + eventCode + ")");
			}
			break;
		// EVENT
		case 1:
			transLog = EventLogTranslator.translateEvent(eventCode,
					pageName, arg1, arg2, arg3, kvs);
			if (StringUtils2.isEmpty(transLog)) {
				TrackLog.d("TraceLogTranslater", "Error:Can't translate the log.(Category:Error,EventID:" + eventCode + ")");
			}
			break;
		// PAGE
		case 2:
			transLog = PageLogTranslator.translatePage(eventCode, pageName,
					arg1, arg2, arg3, kvs);
			if (StringUtils2.isEmpty(transLog)) {
				TrackLog.d("TraceLogTranslater", "Error:Can't translate the log.(Category:Page,EventID:" + eventCode + ")");
			}
			break;
		// PERFORMANCE
		case 3:
			transLog = PerformanceLogTranslator.translatePerformance(
					eventCode, pageName, arg1, arg2, arg3,
					kvs);
			if (StringUtils2.isEmpty(transLog)) {
				TrackLog.d("TraceLogTranslater", "Error:Can't translate the log.(Category:Performance,EventID:" + eventCode + ")");
			}
			break;
		// NETWORK
		case 4:
			transLog = NetworkLogTranslator.translateNetwork(eventCode,
					pageName, arg1, arg2, arg3, kvs);
			if (StringUtils2.isEmpty(transLog)) {
				TrackLog.d("TraceLogTranslater", "Error:Can't translate the log.(Category:Network,EventID:" + eventCode + ")");
			}
			break;
		// SHARE
		case 5:
			transLog = ShareLogTranslator.translateShare(eventCode,
					pageName, arg1, arg2, arg3, kvs);
			if (StringUtils2.isEmpty(transLog)) {
				TrackLog.d("TraceLogTranslater", "Error:Can't translate the log.(Category:Share,EventID:" + eventCode + ")");
			}
			break;

		default:
			break;
		}

		// SpecialSegment
		if (catetory >= 20 && catetory <= 100) {
			transLog = SpecialLogTranslator.translateSpecial(eventCode,
					pageName, arg1, arg2, arg3, kvs);
			if (StringUtils2.isEmpty(transLog)) {
				TrackLog.d("TraceLogTranslater", "Error:Can't translate the log.(Category:SpecialSegment,EventID:" + eventCode + ")");
			}
		}

		// CUSTOM
		else if (catetory > 100) {
			transLog = CustomLogTranslator.translateCustom(eventCode,
					pageName, arg1, arg2, arg3, kvs);
			if (StringUtils2.isEmpty(transLog)) {
				TrackLog.d("TraceLogTranslater", "Error:Can't translate the log.(Category:Custom,EventID:" + eventCode + ")");
			}
		}
		
		// 还没有识别日志
		if(StringUtils2.isEmpty(transLog)) {
			transLog = String
					.format("(NoMatch){Page:%s,arg1:%s,arg2:%s,arg3:%s",
							NameUtils.extractPageName(pageName), arg1, arg2, arg3);
		}
		
		// The default form ends ",Kvs:<kvs>}", as in "(PAGE_ENTER){Page:Home,From:p,By:q,Kvs:-}".
		// With the flag, substring(1) drops the leading "(" so the ID is put in front of the
		// label: "(2001:PAGE_ENTER){Page:Home,From:p,By:q,Kvs:-}".
		if(!eventIdFormatEnabled) {
			transLog = String.format("%s,Kvs:%s}", transLog, kvs);
		} else {
			transLog = String.format("(%s:%s,Kvs:%s}", eventCode, transLog.substring(1), kvs);
		}

		return transLog;
	}
}
