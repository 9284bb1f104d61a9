/*
 * Unchecked, so callers can throw it without declaring it.
 */
package android.taobao.util;

/**
 * 只能在主线程调用的方法在其他线程被调用
 */
public class CalledFromWrongThreadException extends RuntimeException {
	public CalledFromWrongThreadException() {
		super("Only the main thread may call this method");
	}
}
