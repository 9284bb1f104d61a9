package android.taobao.filecache;

/**
 * 文件缓冲池, FileBufferBitSet 记录其中各块是否空闲
 */
class FileBufferPool {
}
