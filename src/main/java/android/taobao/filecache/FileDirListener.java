/*
 * Callback asked about each file pushed out when the directory overflows.
 */
package android.taobao.filecache;

/**
 * 文件数超出容量时决定被挤出的文件: 返回 true 表示自己处理, 文件保留在磁盘上
 */
public interface FileDirListener {
	boolean onFileOverflow(String fileName);
}
