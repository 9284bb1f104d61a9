/*
 * Abstract base for a named set of images that ImagePool loads. start registers the group with the
 * shared pool and wakes its worker. The worker asks the groups for work through scheduleNext in
 * descending m_priority, and after each load it calls onProgress and feedImage on the group's
 * listener, which is itself a group. Subclasses own the URL list, the active window, pausing and
 * cleanup, while the pool reads only name, m_priority and listener.
 */
package com.taobao.tao.imagepool;

import android.app.Application;

import java.util.ArrayList;

/**
 * 图片池中的一组图片. start 后图片池按组的优先级 (m_priority, 大的先) 调用 scheduleNext 取图片,
 * 下载并解码后通过 listener 的 onProgress 和 feedImage (result 0 成功) 告知结果.
 */
public abstract class ImageGroupBase {
	public final String name;
	protected final Application app;
	/**
	 * The pool re-reads this on every scheduling pass, so a change counts from the next pass on.
	 */
	public int m_priority;
	public int m_cachePolicy;
	/**
	 * Receives the load results; when it is null the pool still loads and stores images but tells
	 * no one.
	 */
	ImageGroupBase listener;

	public ImageGroupBase(String name, Application app, int priority, int cachePolicy) {
		this.name = name;
		this.app = app;
		m_priority = priority;
		m_cachePolicy = cachePolicy;
	}

	public void setImageListener(ImageGroupBase listener) {
		this.listener = listener;
	}

	public void start() {
		// The pool ignores a second start of the same group; the first start of any group also
		// starts the pool's thread.
		ImagePool.instance().addGroup(this);
	}

	public abstract void destroy();

	public abstract void feedImage(int result, String url, int priority);

	public abstract void onProgress(String groupName, int loaded, int total, String url, int priority);

	public abstract ScheduleInfo scheduleNext();

	public abstract void deleteImage(String objName);

	public abstract void appendURIList(ArrayList inUrls);

	public abstract void appendList(ArrayList list);

	public abstract void setHandlerList(ArrayList handlerList);

	public abstract void setURIList(ArrayList inUrls);

	public abstract void resume();

	public abstract void pause();

	public abstract void clear();

	public abstract boolean setActiveWindow(int inStartIndex, int inEndIndex);
}
