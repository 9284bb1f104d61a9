/*
 * Formats error-category events. ID 1 becomes the placeholder "-----", ID 2 becomes an
 * uncaught-exception line with page, Md5, exception and count, and any other ID gives "".
 */
package com.taobao.statistic.translate;

import com.taobao.statistic.library.NameUtils;

/**
 * 错误类型转换器
 */
class ErrorLogTranslator {
	static String translateError(int eventID, String pageName, String arg1,
			String arg2, String arg3, String kvs) {
		String transLog = "";
		switch (eventID) {

		/*************** ERROR  *****************/
		case 1:
			transLog = "-----";
			break;

		// 运行时异常
		case 2:
			// The brace is left open here, and TraceLogTranslator appends the Kvs part and the
			// closing "}".
			transLog = String
					.format("(%s){Page:%s,Md5:%s,Exception:%s,Count:%s",
							"ERROR_ONCAUGHTEXCEPTION",
							NameUtils.extractPageName(pageName), arg1, arg2,
							arg3);
			break;
		}

		return transLog;
	}
}
