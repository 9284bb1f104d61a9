/*
 * Checked exception FileAccesser.write raises before writing when usable space is short.
 */
package android.taobao.filecache;

/**
 * 存储空间不足, 写入失败
 */
public class NotEnoughSpace extends Exception {
	public NotEnoughSpace(String message) {
		super(message);
	}
}
