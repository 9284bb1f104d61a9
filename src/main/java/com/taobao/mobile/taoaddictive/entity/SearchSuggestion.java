/*
 * Holds one suggestion's title, coordinates and extra text, and displays the title without any
 * parenthesized suffix.
 */
package com.taobao.mobile.taoaddictive.entity;

import android.text.TextUtils;

public class SearchSuggestion {
	
	public String title;
	public int lat;
	public int lon;
	public String extra;
	
	@Override
	public String toString() {
		String simStr = title;
		if (!TextUtils.isEmpty(title)) {
			// Only a '(' after the first character cuts the title, so "Mall(B1)" gives "Mall"
			// while "(B1)" stays whole instead of becoming empty.
			int index = title.indexOf('(');
			if (index > 0)
				simStr = title.substring(0, index);
		}
		return simStr;
	}
}
