package android.taobao.filecache;

/**
 * 索引文件中记录的格式: 解析一条记录, 以及按操作 (FileDir.READ/WRITE/DELETE/CREATE) 更新记录
 */
public interface FileInfoCreator {
	/** 一条记录除文件路径外的最小字节数 */
	int getFileInfoMinLength();

	/** 解析 data[offset, offset+length) 的一条记录; 已删除或无法解析的返回 null */
	FileInfo onParseFileInfo(byte[] data, int offset, int length);

	/** 按操作更新 info (CREATE 时为 null) 并返回, timer 为这次访问的时间戳 */
	FileInfo onUpdateFileInfo(String fileName, FileInfo info, int operation, long timer);
}
