/*
 * Cuts readable names out of mixed identifiers. A page name is the text between the first "_" and
 * the next "-", and a control name is the text after the last "-". Input without a usable
 * separator comes back whole, and empty input comes back as "".
 */
package com.taobao.statistic.library;

import com.taobao.statistic.util.StringUtils2;

/**
 * 命名提取器
 */
public class NameUtils {
	/**
	 * 提取页面名称
	 */
	public static String extractPageName(String mixedPageName) {
		String pageName = "";
		if(StringUtils2.isEmpty(mixedPageName)) {
			return pageName;
		}
		// 没有找到分隔符时原样返回
		pageName = mixedPageName;
		
		// 需要截取的范围
		int fromIndex = mixedPageName.indexOf("_");
		int toIndex = mixedPageName.length();
		// 如果找到了_, 就截取这段
		if (fromIndex > 0) {
			int dashIndex = mixedPageName.indexOf("-", fromIndex);
			if (dashIndex > 0) {
				toIndex = dashIndex;
			}

			pageName = mixedPageName.substring(fromIndex + 1, toIndex);
		}

		return pageName;
	}

	/**
	 * 提取控件名称
	 */
	public static String extractControlName(String mixedControlName) {
		String controlName = "";
		if(StringUtils2.isEmpty(mixedControlName)) {
			return controlName;
		}
		// 没有找到分隔符时原样返回
		controlName = mixedControlName;
		
		// 需要截取的范围
		int fromIndex = mixedControlName.lastIndexOf("-");
		int toIndex = mixedControlName.length();
		// 如果找到了-, 就截取这段
		if (fromIndex > 0) {
			// fromIndex is already the last "-", so this search never finds another and toIndex
			// stays at the length. For example, "btn-ok" gives "ok".
			int dashIndex = mixedControlName.indexOf("-", fromIndex + 1);
			if (dashIndex > 0) {
				toIndex = dashIndex;
			}

			controlName = mixedControlName.substring(fromIndex + 1, toIndex);
		}

		return controlName;
	}
}
