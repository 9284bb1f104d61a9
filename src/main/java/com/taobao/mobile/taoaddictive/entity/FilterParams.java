/*
 * Holds buyer filter choices (sex, age range, sign numbers 1 to 12) and converts them to and from
 * a Bundle and into a request parameter map. Signs travel as a comma-separated string. Sex is
 * included only when positive, and both age bounds always are.
 */
package com.taobao.mobile.taoaddictive.entity;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FilterParams {

	public final static String NAME_STR_SEX = "gender";
	
	public final static String NAME_STR_AGE_MIN = "minage";
	
	public final static String NAME_STR_AGE_MAX = "maxage";
	
	public final static String NAME_STR_SIGN = "sign";
	
	final int AGE_MIN_DEFAULT = 0;
	final int AGE_MAX_DEFATUL = 100;
	
	public int sex = 0;
	public int minAge = AGE_MIN_DEFAULT;
	public int maxAge = AGE_MAX_DEFATUL;
	public Set<Integer> signs;
	
	private FilterParams() {
		
	}
	
	public Bundle toBundle() {
		return createBundle(this);
	}
	
	public void toggleSign(int sign) {
		// Signs outside 1..12 are ignored; a valid sign is removed if present and added otherwise.
		if (sign > 0 && sign <= 12) {
			
			if (this.signs == null) {
				signs = new HashSet<Integer>();
			}
			if (signs.contains(sign)) {
				signs.remove(sign);
			}
			else {
				signs.add(sign);
			}
		}
	}
	
	public String signsToString() {
		String s = "";
		if (signs != null && !signs.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			Iterator<Integer> itr = signs.iterator();
			// The do-while runs at least once, which the non-empty check allows. Output keeps a
			// trailing comma, e.g. {3, 7} gives "3,7," in hash order.
			do {
				sb.append(itr.next()).append(',');
			}
			while (itr.hasNext());
			s = sb.toString();
		}
		return s;
	}
	
	public boolean checkFilterOn() {
		// True when any field differs from its default: sex 0, ages 0 and 100, no signs.
		return (sex != 0 || minAge > AGE_MIN_DEFAULT || maxAge < AGE_MAX_DEFATUL || (signs != null && !signs.isEmpty()));
	}
	
	public static FilterParams obtain() {
		return new FilterParams();
	}
	
	public static Set<Integer> getSignSetFromString(String signs) {
		
		Set<Integer> set = new HashSet<Integer>();
		
		if (!TextUtils.isEmpty(signs)) {
			
			// split drops the trailing empty piece, so "3,7," from signsToString parses back to
			// {3, 7}; a non-numeric piece throws NumberFormatException.
			String[] strs = signs.split(",");
			
			for (int i = 0; i < strs.length; i++) {
				Integer sign = Integer.valueOf(strs[i]);
				set.add(sign);
			}
			
			return set;
		}
		
		return set;
	}
	
	public static FilterParams obtain(Bundle bundle) {
		
		FilterParams params = new FilterParams();
		
		if (bundle != null) {
			params.sex = bundle.getInt(NAME_STR_SEX, 0);
			// Missing age keys read as 0, not the defaults, so a bundle lacking maxage gives
			// maxAge 0.
			params.minAge = bundle.getInt(NAME_STR_AGE_MIN);
			params.maxAge = bundle.getInt(NAME_STR_AGE_MAX);
			// After reading a bundle, signs is an empty set, never null.
			params.signs = getSignSetFromString(bundle.getString(NAME_STR_SIGN));
		}
		
		return params;
	}
	
	public static Bundle createBundle(FilterParams params) {
		
		Bundle bundle = new Bundle();
		
		if (params.sex > 0) {
			bundle.putInt(NAME_STR_SEX, params.sex);
		}
		bundle.putInt(NAME_STR_AGE_MIN, params.minAge);
		bundle.putInt(NAME_STR_AGE_MAX, params.maxAge);

		if (params.signs != null && !params.signs.isEmpty()) {
			bundle.putString(NAME_STR_SIGN, params.signsToString());
		}

		return bundle;
	}
	
	public Map<String, String> getParamsMap() {
		
		Map<String, String> map = new HashMap<String, String>();
		
		if (sex > 0) {
			map.put(NAME_STR_SEX, String.valueOf(sex));
		}
		
		map.put(NAME_STR_AGE_MIN, String.valueOf(minAge));
		map.put(NAME_STR_AGE_MAX, String.valueOf(maxAge));
		
		if (signs != null && !signs.isEmpty()) {
			map.put(NAME_STR_SIGN, signsToString());
		}
		
		return map;
	}
}
