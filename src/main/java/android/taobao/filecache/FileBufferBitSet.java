/*
 * Tracks one flag per slot in a byte array, most significant bit first: updateBit sets or clears a
 * slot, and isClear reads it. Padding bits past length start out set, so they read as not clear.
 */
package android.taobao.filecache;

/**
 * bit set used by caching file buffer
 */
class FileBufferBitSet {

	private int length;

	private byte[] bits;
	
	final FileBufferPool pool;
	

	protected FileBufferBitSet(FileBufferPool fileBufferPool, int length) {
		pool = fileBufferPool;
		this.length = length;
		int bytes = length / 8;
		// left is 8 - length % 8, so it is always between 1 and 8 and the array always gets one
		// extra byte. For example, length 10 gives 2 bytes and a last byte of 2^6 - 1 = 0x3F,
		// which marks indexes 10 to 15 as set.
		int left = 8 - length % 8;
		if (left != 0) {
			bytes++;
		}
		bits = new byte[bytes];
		for (int i = 0; i < bytes; i++) {
			bits[i] = 0x00;
		}
		if (left != 0) {
			bits[bits.length - 1] = (byte) 1;
			for (int i = 0; i < left; i++) {
				bits[bits.length - 1] *= 2;
			}
			bits[bits.length - 1]--;
		}
	}


	public int getLength() {
		return length;
	}

	public void updateBit(boolean clear, int index) {
		if (index > length || index < 0) {
			return;
		}
		int bytePos = index / 8;
		int bitPos = index % 8;
		byte mask = (byte) 1;
		// Doubling 1 for 7 - bitPos steps puts index 0 of a byte at 0x80 and index 7 at 0x01.
		for (int i = 0; i < 7 - bitPos; i++) {
			mask *= 2;
		}
		if (clear) {
			bits[bytePos] = (byte) (bits[bytePos] & (~mask));
		} else {
			bits[bytePos] = (byte) (bits[bytePos] | mask);
		}
	}
	
	public boolean isClear(int index) {
		boolean bIsClear = true;
		if (index > length || index < 0) {
			bIsClear = false;
		} else{
			int bytePos = index / 8;
			int bitPos = index % 8;
			byte mask = (byte) 1;
			for (int i = 0; i < 7 - bitPos; i++) {
				mask *= 2;
			}
			if ((bits[bytePos] & mask) != 0) {
				bIsClear = false;
			}
		}
		return bIsClear;
	}

}
