/*
 * Background task that loads one page for a ListDataLogic and hands it to the UI thread. It takes
 * the page parameter from the logic's pageBuilder according to the direction, then loads the page
 * from the logic's dataSource without holding any lock. Holding the logic's monitor, it accepts
 * the result only if its request id is still current, removes null items, and decides whether the
 * page cache is full. The page is always posted as message 1 carrying the request id and
 * direction. Any page evicted from the cache is written to the data source's cache afterwards,
 * outside the lock.
 */
package android.taobao.datalogic;

import android.os.Message;
import android.taobao.util.TaoLog;

import java.util.ArrayList;

class ItemDownloader implements Runnable {
	/**
	 * Compared with logic.currentRequestId, so a result from a superseded request is neither
	 * cleaned nor allowed to trigger an eviction.
	 */
	private int			requestId;
	/**
	 * 0 loads the next page, 1 loads the previous page, and any other value loads the origin page.
	 */
	private int			direction;
	final ListDataLogic	logic;

	public ItemDownloader(ListDataLogic l, int id, int dir) {
		logic = l;
		requestId = id;
		direction = dir;
	}

	public void run() {
		Parameter p = null;
		if (direction == 0) { // 下一页
			p = logic.pageBuilder.getNxtPageParam();
		} else if (direction == 1) { // 上一页
			p = logic.pageBuilder.getPrePageParam();
		} else { // 原始页状态的get，一般是刚开始
			p = logic.pageBuilder.getOriginPageParam();
		}

		PageDataObject pageData = null;
		// A null parameter leaves pageData null, and that null is still posted below.
		if (p != null)
			pageData = logic.dataSource.getData(p);

		// 处理完后判断是否需要剃头（正常数据的情况）
		// 首页左边和尾页右边一般都是empty的神器，所以在此不考虑这种情况的回调（异常情况交给DataReceive来判断）
		Parameter switchParam = null;
		PageDataObject swichPageData = null;

		// Locks the logic so that currentRequestId and cachedPages are read together, consistently
		// with other code that locks the same object.
		synchronized (logic) {
			if ((requestId == logic.currentRequestId) && (pageData != null) && (pageData.data != null)) {
				TaoLog.Logd("ListDataLogic", "ItemDownloader getData success");
				ArrayList<ItemDataObject> gooddata = new ArrayList<ItemDataObject>(pageData.data.length);
				for (ItemDataObject d : pageData.data) {
					if (d != null)
						gooddata.add(d);
				}

				// Example: items [a, null, b] become [a, b].
				pageData.data = gooddata.toArray(new ItemDataObject[gooddata.size()]);
				pageData.dealedTime = 0; // 从服务器上拉回来的数据dealtime一定为0

				// 缓冲区已满时，根据翻页方向把首页或尾页移出并cache到真正数据区里
				if (logic.cachedPages.size() >= logic.cacheLimit) {
					TaoLog.Logd("ListDataLogic", "ItemDownloader need to cache");
					// Chooses the page at the opposite end: paging forward (0) evicts the first
					// cached page, other directions evict the last. cachedPages itself is not
					// changed here.
					if (direction == 0) {
						swichPageData = logic.cachedPages.get(0); // 首个节点
						switchParam = logic.pageBuilder.getFstPageParam();
					} else {
						swichPageData = logic.cachedPages.get(logic.cachedPages.size() - 1); // 尾部节点
						switchParam = logic.pageBuilder.getLstPageParam();
					}
				}
			}
		}

		// 处理准备发送消息数据
		Message msg = Message.obtain();
		msg.what = 1; // 数据接收消息
		msg.obj = pageData;
		msg.arg1 = requestId;
		msg.arg2 = direction;
		// Sent even when the request is stale or the page is null; arg1 lets the handler discard
		// stale replies.
		logic.handler.sendMessage(msg);

		// 需要做页面切换，脱堂工作
		// 对于原始页是不需要处理后续事务的，至多只需要放到cache中等待初始化
		if ((switchParam != null) && (swichPageData != null) && (!swichPageData.isCached)) {
			swichPageData.isCached = true;
			logic.dataSource.putCacheData(switchParam, swichPageData);
		}
	}
}
