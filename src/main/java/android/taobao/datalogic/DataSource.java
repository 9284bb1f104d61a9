/*
 * Supplies a page for a Parameter and accepts pages to keep.
 */
package android.taobao.datalogic;

/**
 * 分页数据的来源: 按参数取一页, 以及保存移出缓冲区的页
 */
public interface DataSource {
	PageDataObject getData(Parameter param);

	void putCacheData(Parameter param, PageDataObject page);
}
