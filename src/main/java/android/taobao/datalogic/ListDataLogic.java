/*
 * Keeps a sliding window of at most cacheLimit pages for a list. Each request takes a fresh id and
 * runs an ItemDownloader with that id and a direction (0 next, 1 previous, 2 reload) on its own
 * thread at normal priority. The handler, on the main looper, takes message 1 carrying the page,
 * id and direction and passes it on only while the id is current; received then adds the page at
 * one end, evicts from the other and mirrors each change into pageBuilder.
 */
package android.taobao.datalogic;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.taobao.threadpool2.SingleTask;

import java.util.ArrayList;

/**
 * 分页列表的数据逻辑: 在后台用 ItemDownloader 取原始页, 下一页或上一页, 结果在主线程放进
 * cachedPages (最多 cacheLimit 页, 超出时从另一头移出), 并告诉 StateListener.
 */
public class ListDataLogic {
	final ParameterBuilder pageBuilder;
	final DataSource dataSource;
	final int cacheLimit;
	/**
	 * Replies tagged with an older id are dropped, so a page requested before a reload or a newer
	 * request never enters the buffer.
	 */
	int currentRequestId;
	final ArrayList<PageDataObject> cachedPages = new ArrayList<PageDataObject>();
	private StateListener stateListener;

	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1 && msg.arg1 == currentRequestId) {
				received((PageDataObject) msg.obj, msg.arg2);
			}
		}
	};

	public ListDataLogic(DataSource dataSource, ParameterBuilder pageBuilder, int cacheLimit) {
		this.dataSource = dataSource;
		this.pageBuilder = pageBuilder;
		this.cacheLimit = cacheLimit;
	}

	public void setStateListener(StateListener listener) {
		stateListener = listener;
	}

	/** Starts again from the original page. */
	public void reload() {
		synchronized (this) {
			cachedPages.clear();
			pageBuilder.clearState();
		}
		load(2);
	}

	public void nextPage() {
		load(0);
	}

	public void prePage() {
		load(1);
	}

	private void load(int direction) {
		int id;
		synchronized (this) {
			id = ++currentRequestId;
		}
		if (stateListener != null) {
			stateListener.startReceive();
		}
		new SingleTask(new ItemDownloader(this, id, direction), 1).start();
	}

	/** Main thread: the page joins the buffer at the end its direction points to. */
	private void received(PageDataObject page, int direction) {
		if (page == null || page.data == null) {
			if (stateListener != null) {
				stateListener.error(StateListener.ERROR_WRONGDATA, "no data");
			}
			return;
		}
		synchronized (this) {
			// With cacheLimit 3 and [p2,p3,p4], a previous page p1 evicts p4 and gives [p1,p2,p3];
			// a next page p5 would evict p2 instead. Reload pages take the next-page path.
			if (direction == 1) {
				if (cachedPages.size() >= cacheLimit) {
					pageBuilder.removeLstPage(cachedPages.remove(cachedPages.size() - 1));
				}
				cachedPages.add(0, page);
				pageBuilder.putFstPage(page);
			} else {
				if (cachedPages.size() >= cacheLimit) {
					pageBuilder.removeFstPage(cachedPages.remove(0));
				}
				cachedPages.add(page);
				pageBuilder.putLstPage(page);
			}
		}
		if (stateListener != null) {
			stateListener.dataReceived();
			if (pageBuilder.isFinish()) {
				stateListener.loadFinish();
			}
		}
	}

	/** The items of the buffered pages, in order. */
	public synchronized ArrayList<ItemDataObject> getItems() {
		ArrayList<ItemDataObject> items = new ArrayList<ItemDataObject>();
		for (PageDataObject page : cachedPages) {
			for (ItemDataObject item : page.data) {
				items.add(item);
			}
		}
		return items;
	}
}
