/*
 * Reads and writes index records of the form stamp,state,path as UTF-8 text, keeping each file's
 * access stamp in an Info. onParseFileInfo turns a live record into an Info, onUpdateFileInfo
 * applies a create, access or delete, and composeFileInfoStr writes the record back out.
 */
package android.taobao.filecache;

import java.io.UnsupportedEncodingException;

/**
 * 默认的索引记录: "时间戳(13位),状态(A 有效 / D 已删除),文件绝对路径". 同一文件的记录长度不变,
 * 可以原位改写. 记录按时间戳排序, 最久未用的在前, 容量超出时先被挤出.
 */
public class BaseFICreator implements FileInfoCreator {
	/**
	 * The path starts at this offset, with the separators at 13 and 15 and the state at 14.
	 */
	private static final int HEAD = 16; // 13 位时间戳, ',', 状态, ','

	public int getFileInfoMinLength() {
		return HEAD;
	}

	public FileInfo onParseFileInfo(byte[] data, int offset, int length) {
		try {
			String line = new String(data, offset, length, "utf-8");
			// Records with no path, misplaced commas or state D read as absent. Example:
			// 1234567890123,A,/a/b gives stamp 1234567890123 and path /a/b.
			if (line.length() <= HEAD || line.charAt(13) != ',' || line.charAt(15) != ',' || line.charAt(14) != 'A') {
				return null;
			}
			return new Info(line.substring(HEAD), Long.parseLong(line.substring(0, 13)));
		} catch (UnsupportedEncodingException e) {
			return null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public FileInfo onUpdateFileInfo(String fileName, FileInfo info, int operation, long timer) {
		// A null info is rebuilt for every operation, DELETE included; any operation besides
		// CREATE and DELETE only refreshes the stamp.
		if (operation == FileDir.CREATE || info == null) {
			return new Info(fileName, timer);
		}
		if (operation == FileDir.DELETE) {
			info.invalidate();
		} else {
			((Info) info).stamp = timer;
		}
		return info;
	}

	static class Info implements FileInfo, Comparable<Info> {
		String fileName;
		long stamp;
		boolean deleted;
		long pos;

		Info(String fileName, long stamp) {
			this.fileName = fileName;
			this.stamp = stamp;
		}

		public void invalidate() {
			deleted = true;
		}

		public String getFileName() {
			return fileName;
		}

		public void setFileName(String name) {
			fileName = name;
		}

		public byte[] composeFileInfoStr() {
			try {
				return (stamp + "," + (deleted ? 'D' : 'A') + "," + fileName).getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		}

		public void setFileInfoPos(long pos) {
			this.pos = pos;
		}

		public long getFileInfoPos() {
			return pos;
		}

		/**
		 * Ordering by stamp puts the least recently stamped record first.
		 */
		public int compareTo(Info o) {
			return Long.compare(stamp, o.stamp);
		}
	}
}
