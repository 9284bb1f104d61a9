/*
 * Wraps a stream and counts the bytes its reads return, left in byteCount for the caller.
 */
package android.taobao.connector;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 统计读过的字节数
 */
class ByteCountInputStream extends FilterInputStream {
	int byteCount = 0;

	ByteCountInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b != -1) {
			byteCount++;
		}
		return b;
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		// FilterInputStream's read(byte[]) routes through here, so each byte is counted once; end
		// of stream adds nothing and skipped bytes are never counted.
		int n = super.read(buf, off, len);
		if (n > 0) {
			byteCount += n;
		}
		return n;
	}
}
