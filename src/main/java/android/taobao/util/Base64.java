/*
 * Delegates to java.util.Base64: 5 input bytes encode to 8 characters, and malformed input to
 * decodeBase64 throws IllegalArgumentException.
 */
package android.taobao.util;

/**
 * Base64 编解码 (标准字母表, 带填充)
 */
public class Base64 {
	public static byte[] encodeBase64(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decodeBase64(byte[] data) {
		return java.util.Base64.getDecoder().decode(data);
	}
}
