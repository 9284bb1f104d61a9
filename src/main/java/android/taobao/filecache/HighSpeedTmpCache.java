package android.taobao.filecache;

/**
 * 临时缓存文件, CacheEntry 指向其中的一段
 */
class HighSpeedTmpCache {
}
