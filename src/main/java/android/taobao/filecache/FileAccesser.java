/*
 * Whole-file helpers that turn every IO failure into null or false; only a lack of space on write
 * is raised as a checked exception.
 */
package android.taobao.filecache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 整个文件的读, 写和删除
 */
public class FileAccesser {
	/**
	 * 文件不存在或读不出时返回 null
	 */
	public static byte[] read(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				// The buffer is sized from the length at open time; the loop stops when it is full
				// or a read brings nothing more, leaving any unread tail as zeros.
				ByteBuffer buf = ByteBuffer.allocate((int) file.length());
				FileChannel ch = in.getChannel();
				while (buf.hasRemaining() && ch.read(buf) > 0) {
				}
				return buf.array();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 写入 data 的剩余内容, 需要时建好目录; 空间不够时抛出 NotEnoughSpace
	 */
	public static boolean write(String path, ByteBuffer data) throws NotEnoughSpace {
		File file = new File(path);
		File dir = file.getParentFile();
		// A missing parent directory is created first; if that fails, nothing is written and false
		// is returned.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			return false;
		}
		// Checked before the file is opened, so a refused write leaves an existing file untouched.
		if (dir != null && dir.getUsableSpace() < data.remaining()) {
			throw new NotEnoughSpace(path + ": " + data.remaining() + " bytes");
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				FileChannel ch = out.getChannel();
				// FileChannel.write may take fewer bytes than remain, so it repeats until data is
				// drained, leaving its position at its limit.
				while (data.hasRemaining()) {
					ch.write(data);
				}
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean delete(String path) {
		return new File(path).delete();
	}
}
