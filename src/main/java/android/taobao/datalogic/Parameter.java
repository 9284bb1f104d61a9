/*
 * String key-value bag for one page request; putting a key again replaces it, and an absent key
 * reads as null.
 */
package android.taobao.datalogic;

import java.util.HashMap;

/**
 * 请求一页数据的参数, 键值见 ParameterBuilder 的常量
 */
public class Parameter {
	private final HashMap<String, String> values = new HashMap<String, String>();

	public void putParam(String key, String value) {
		values.put(key, value);
	}

	public String getValue(String key) {
		return values.get(key);
	}
}
