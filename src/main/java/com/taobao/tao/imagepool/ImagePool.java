/*
 * Singleton that loads images for registered groups on one daemon thread and keeps the decoded
 * bitmaps in a map keyed by URL. The thread sorts the groups by priority and takes the first
 * non-null scheduleNext; when no group has work, it waits until addGroup or groupPriorityChanged
 * calls notifyAll. Each load reads a dump file named after the URL's hash when dumpPath is set,
 * otherwise it fetches through ApiRequestMgr and writes that file. It then decodes and stores the
 * bitmap and informs the group's listener. getDrawable and releaseImageHandler keep a per-image
 * count that clearCache respects, and Init supplies the app and dumpPath that these later calls
 * read.
 */
package com.taobao.tao.imagepool;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.taobao.apirequest.ApiRequestMgr;
import android.taobao.apirequest.ApiResult;
import android.taobao.filecache.FileAccesser;
import android.taobao.filecache.NotEnoughSpace;
import android.taobao.util.TaoLog;

import com.taobao.tao.util.BitmapHelperFactory;
import com.taobao.tao.util.TBDrawable;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 图片池: 一个后台线程按组的优先级 (大的先) 向各组要下一张图片, 经 SDK 的连接器下载 (Init 给出
 * dumpPath 时下载的数据也存在那里, 下次直接读取), 解码后留在内存里, 由组的 listener 告知结果.
 * 内存中的图片以 TBDrawable 取出, 用完后 releaseImageHandler 交还.
 */
public class ImagePool {
	private static ImagePool instance;

	private Application app;
	private String dumpPath;
	private String thumbnailPath;
	private IImageQualityStrategy qualityStrategy;
	/**
	 * Holds no duplicates; it is guarded by the pool lock and copied before sorting, so changes
	 * during a load never disturb the current order.
	 */
	private final ArrayList<ImageGroupBase> groups = new ArrayList<ImageGroupBase>();
	/**
	 * A later successful load of the same URL replaces the entry.
	 */
	private final HashMap<String, ImageHandler> images = new HashMap<String, ImageHandler>();
	/**
	 * Created by the first addGroup and then kept; as a daemon thread it does not keep the process
	 * alive.
	 */
	private Thread worker;

	public static synchronized ImagePool instance() {
		// Created lazily under the class lock, so concurrent first calls share one pool.
		if (instance == null) {
			instance = new ImagePool();
		}
		return instance;
	}

	public void Init(Application application, String dumpPath, String thumbnailPath) {
		this.app = application;
		this.dumpPath = dumpPath;
		this.thumbnailPath = thumbnailPath;
	}

	public void setImageQualityStrategy(IImageQualityStrategy strategy) {
		qualityStrategy = strategy;
	}

	/**
	 * Registers the group once, starts the worker on first use, and wakes it so the new group is
	 * considered straight away.
	 */
	synchronized void addGroup(ImageGroupBase group) {
		if (!groups.contains(group)) {
			groups.add(group);
		}
		if (worker == null) {
			worker = new Thread(new Runnable() {
				public void run() {
					work();
				}
			}, "ImagePool");
			worker.setDaemon(true);
			worker.start();
		}
		// Wakes the worker if it is waiting because no group had work.
		notifyAll();
	}

	public synchronized void removeGroup(ImageGroupBase group) {
		// No notify here; the group is simply absent from the next scheduling pass.
		groups.remove(group);
	}

	/** A group was paused or resumed: scheduling looks at the groups again. */
	public synchronized void groupPriorityChanged(ImageGroupBase group, int from, int to) {
		notifyAll();
	}

	public ImageHandler _createImageHandler(String url, int cachePolicy) {
		// Each call returns a new handler; the pool records it only after a successful load.
		return new ImageHandler(url, cachePolicy);
	}

	/** The image in memory as a drawable, or null; each one taken is given back by releaseImageHandler. */
	public synchronized Drawable getDrawable(String url) {
		ImageHandler ih = images.get(url);
		if (ih == null) {
			return null;
		}
		// Counted before the drawable leaves, so clearCache keeps the image until
		// releaseImageHandler brings the count back down.
		ih.refs++;
		// Resources come from the application given to Init, or null before Init.
		return new TBDrawable(app == null ? null : app.getResources(), ih.bitmap, ih);
	}

	public synchronized void releaseImageHandler(ImageHandler ih) {
		// Keeps the count at zero or above; releasing more than was taken is ignored.
		if (ih != null && ih.refs > 0) {
			ih.refs--;
		}
	}

	/** Drops the images of that cache policy that nobody holds. */
	public synchronized void clearCache(int cachePolicy) {
		// Iterator removal allows deleting while walking the values. With policy 1 entries at
		// counts 0 and 2, only the first is removed.
		for (Iterator<ImageHandler> it = images.values().iterator(); it.hasNext();) {
			ImageHandler ih = it.next();
			if (ih.cachePolicy == cachePolicy && ih.refs == 0) {
				it.remove();
			}
		}
	}

	/**
	 * Worker loop: under the lock it picks the highest-priority group with something scheduled,
	 * then loads outside the lock, so network and decoding never block getDrawable or addGroup.
	 */
	private void work() {
		while (true) {
			ImageGroupBase group = null;
			ScheduleInfo info = null;
			synchronized (this) {
				ArrayList<ImageGroupBase> byPriority = new ArrayList<ImageGroupBase>(groups);
				Collections.sort(byPriority, new Comparator<ImageGroupBase>() {
					public int compare(ImageGroupBase a, ImageGroupBase b) {
						// Descending order: priorities 5, 1, 3 are tried as 5, 3, 1, and equal
						// priorities keep registration order because Collections.sort is stable.
						return b.m_priority - a.m_priority;
					}
				});
				for (ImageGroupBase g : byPriority) {
					// Called with the pool lock held; a null answer means the next group is asked.
					info = g.scheduleNext();
					if (info != null) {
						group = g;
						break;
					}
				}
				// No group had work, so the worker sleeps until notifyAll and then rebuilds the
				// order from the start; an interrupt ends the thread.
				if (info == null) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
					continue;
				}
			}
			// Only the handler is used; the index in ScheduleInfo is left to the group.
			load(group, info.ih);
		}
	}

	private void load(ImageGroupBase group, ImageHandler ih) {
		// The dump file name is the hex of the URL's hashCode: 255 gives "ff", and -1 gives
		// "ffffffff". Without dumpPath nothing is read from or written to disk.
		String dump = dumpPath == null ? null : new File(dumpPath, Integer.toHexString(ih.url.hashCode())).getPath();
		byte[] data = dump == null ? null : FileAccesser.read(dump);
		if (data == null) {
			// Synchronous fetch on the worker thread; only a successful result supplies data.
			ApiResult result = ApiRequestMgr.getInstance().syncConnect(ih.url, null);
			if (result.isSuccess()) {
				data = result.bytedata;
				if (dump != null) {
					try {
						// Kept so the next load of this URL reads from disk; a full disk only
						// logs, and the image is still decoded.
						FileAccesser.write(dump, ByteBuffer.wrap(data));
					} catch (NotEnoughSpace e) {
						TaoLog.Loge("ImagePool", "no space to keep " + ih.url);
					}
				}
			}
		}
		// The URL is passed as the decoder key; no data or a failed decode takes the failure
		// branch.
		Bitmap bitmap = data == null ? null : BitmapHelperFactory.Bytes2Bimap(data, ih.url);
		ImageGroupBase listener = group.listener;
		if (bitmap != null) {
			ih.bitmap = bitmap;
			// Only the map update needs the lock; the bitmap is set before the entry is published.
			synchronized (this) {
				images.put(ih.url, ih);
			}
			if (listener != null) {
				// Progress is reported once and already complete: loaded and total are both the
				// byte length.
				listener.onProgress(group.name, data.length, data.length, ih.url, group.m_priority);
				// Result 0 means success and carries the group's priority.
				listener.feedImage(0, ih.url, group.m_priority);
			}
		} else if (listener != null) {
			// Failure reports result 1 with priority 0, and the handler is not stored in the map.
			listener.feedImage(1, ih.url, 0);
		}
	}
}
