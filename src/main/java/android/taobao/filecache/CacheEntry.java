package android.taobao.filecache;

/**
 * indicate each entry in the high speed tmp cache file
 */
class CacheEntry {
	/**
	 * offset and size locate this entry within the owning cache's tmp file.
	 */
	public long offset;
	public long size;
	final HighSpeedTmpCache cache;
	CacheEntry(HighSpeedTmpCache cache){
		this.cache = cache;
	}
}
