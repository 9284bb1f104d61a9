/*
 * Plain holder for one page's items and its cache bookkeeping.
 */
package android.taobao.datalogic;

/**
 * 一页数据. dealedTime 为处理时间 (刚从服务器取回的为 0), isCached 表示已交给数据源缓存
 */
public class PageDataObject {
	public ItemDataObject[] data;
	public long dealedTime;
	public boolean isCached;
}
