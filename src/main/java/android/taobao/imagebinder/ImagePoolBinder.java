/*
 * Feeds an ImageBinder's download requests into the shared image pool. downloadImg queues urls;
 * ImageGroupImp hands them out through scheduleNext, advancing nextIndex, and gets outcomes in
 * feedImage, which drops finished urls, moves failed ones to the end and passes successes to
 * onImageDownloaded. paused, switched by pause, resume and destroy, gates scheduling and automatic
 * resumption, and every change to urls or nextIndex happens under the urls lock.
 */
package android.taobao.imagebinder;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.taobao.util.TaoLog;

import com.taobao.tao.imagepool.ImageGroupBase;
import com.taobao.tao.imagepool.ImagePool;
import com.taobao.tao.imagepool.ScheduleInfo;

import java.util.ArrayList;

/**
 * ImageBinder whose pictures come from the image pool: the urls to download form one pool group
 * of the given priority and cache policy (0: memory only, dropped when the binder is cleared).
 */
public class ImagePoolBinder extends ImageBinder {
	/** Urls waiting for download; the group takes them in order from nextIndex. */
	final ArrayList<String> urls = new ArrayList<String>();
	/**
	 * Cursor into urls: entries before it have been handed out, entries from it on still wait, and
	 * it stays between 0 and urls.size().
	 */
	int nextIndex = 0;
	/**
	 * volatile because downloadImg and scheduleNext read it outside the urls lock, so a pause or
	 * resume from another thread is seen at once.
	 */
	volatile boolean paused = false;
	final Config config;
	private final ImageGroupImp group;

	public static class Config {
		private final int cachePolicy;

		Config(int cachePolicy) {
			this.cachePolicy = cachePolicy;
		}

		public int getCachePolicy() {
			return cachePolicy;
		}
	}

	public ImagePoolBinder(String name, Application app, int priority, int cachePolicy) {
		super();
		config = new Config(cachePolicy);
		group = new ImageGroupImp(this, name, app, priority, cachePolicy);
	}

	/** Called with urls locked: the url is done, the cursor keeps pointing at the same next url. */
	void onUrlDownloaded(String url) {
		// Example: [a,b,c] with nextIndex 2; when a finishes the list becomes [b,c] with nextIndex
		// 1, still at c. A url not in the list is ignored.
		int index = urls.indexOf(url);
		if (index != -1) {
			urls.remove(index);
			if (index < nextIndex) {
				nextIndex--;
			}
		}
	}

	@Override
	protected Drawable getDrawableInMem(String url) {
		return ImagePool.instance().getDrawable(url);
	}

	@Override
	protected Drawable getDrawable(String key) {
		return getDrawableInMem(key);
	}

	@Override
	protected void downloadImg(String url) {
		synchronized (urls) {
			// A url already in the list, handed out or not, is not added again, so repeated binds
			// queue it once.
			if (!urls.contains(url)) {
				urls.add(url);
			}
		}
		// a paused binder keeps the url until resumeDownload
		if (!paused) {
			group.resume();
		}
	}

	/** A url not yet handed to the pool is dropped. */
	@Override
	protected void cancelDownload(String url) {
		synchronized (urls) {
			int index = urls.indexOf(url);
			// Only waiting urls are withdrawn: one at or after nextIndex is removed, one already
			// handed out stays, and an absent url gives -1 and is left alone.
			if (index >= nextIndex) {
				urls.remove(index);
			}
		}
	}

	@Override
	protected void clearCache() {
		group.clear();
	}

	@Override
	public void pauseDownload() {
		group.pause();
	}

	@Override
	public void resumeDownload() {
		group.resume();
	}

	@Override
	public void destroy() {
		group.destroy();
	}

	/**
	 * Hands out urls from binder.urls using binder.nextIndex as a cursor, under the urls lock;
	 * binder.paused stops scheduling.
	 */
	public static class ImageGroupImp extends ImageGroupBase{
		final ImagePoolBinder binder;
		public ImageGroupImp(ImagePoolBinder binder,String name,Application app,int priority,int cachePolicy) {
			super(name,app,priority,cachePolicy);
			this.binder = binder;
			// Registers itself as its own listener and calls start during construction, so the
			// group is active as soon as the binder exists.
			setImageListener(this);
			start();
		}

		/**
		 * Pausing first makes scheduleNext return null before the group leaves the pool.
		 */
		public void destroy() {
			binder.paused = true;
			clear();
			this.setImageListener(null);
			ImagePool.instance().removeGroup(this);
		}

		public void feedImage(int result, String url, int priority) {
			// 0 means success; every other result is handled as a failure.
			if(result == 0){
				TaoLog.Logd("ImagePoolBinder","downloadSuccess:" + url);
				synchronized (binder.urls) {
					binder.onUrlDownloaded(url);
				}
				// the priority scales the bind delay.
				binder.onImageDownloaded(url,priority);
			}else{
				TaoLog.Logd("ImagePoolBinder", "downloadFailed:" + url);
				synchronized (binder.urls) {
					// A failed url moves to the end. If it sat before the cursor, the cursor steps
					// back so it keeps its url: [a,b,c], nextIndex 2, a fails gives [b,c,a], nextIndex
					// 1, still c.
					int index = binder.urls.indexOf(url);
					if(index < binder.nextIndex && index != -1){
						--binder.nextIndex;
					}
					binder.urls.remove(index);
					binder.urls.add(url);
				}
				// a group the caller paused stays paused
				if(!binder.paused)
					resume();
			}
		}
	
		public void onProgress(String groupName, int loaded, int total, String url,
				int priority) {
			binder.onImageProgress(url, loaded, total);
		}
	
		/**
		 * Returns null when paused or at the end of the list; null urls are skipped. info.index is the
		 * cursor after the url taken.
		 */
		public ScheduleInfo scheduleNext() {
			TaoLog.Logd("ImagePoolBinder","scheduleNext" + this.toString() + "ispause: " + binder.paused);
			// Tested before taking the lock, so a paused group yields nothing even while urls
			// wait.
			if(binder.paused == true){
				return null;
			}
			synchronized (binder.urls) {
				int size = binder.urls.size();
				// Only the first non-null url is returned, and each skipped null still moves the
				// cursor. With [null,d] and nextIndex 0, d is returned and info.index is 2.
				while(binder.nextIndex < size){
					try {
						String url = binder.urls.get(binder.nextIndex);
						binder.nextIndex++;
						TaoLog.Logd("ImagePoolBinder","get url to download:" + this.toString() + url);
						if(url == null){
							continue;
						}
						ScheduleInfo info = new ScheduleInfo();
						info.index = binder.nextIndex;
						info.ih = ImagePool.instance()._createImageHandler(url, m_cachePolicy);
						return info;
					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
						return null;
					}
				}
			}
			return null;
		}
		public void deleteImage(String objName) {
		}
		public void appendURIList(ArrayList inUrls) {
		}
		public void appendList(ArrayList list) {
		}
		public void setHandlerList(ArrayList handlerList) {
		}
		public void setURIList(ArrayList inUrls) {
		}
		public void resume() {
			// paused is cleared before the pool is told, so scheduleNext stops returning null; the
			// group moves from priority 2 to its own, and pause below makes the reverse move.
			binder.paused = false;
			ImagePool.instance().groupPriorityChanged(this, 2, m_priority);
		}
		public void pause() {
			binder.paused = true;
			ImagePool.instance().groupPriorityChanged(this, m_priority, 2);
		}
		public void clear(){
			// Only policy 0 drops the pool's memory cache; other policies keep it.
			if(binder.config.getCachePolicy() == 0){
				ImagePool.instance().clearCache(0);
			}
		}
		public boolean setActiveWindow(int inStartIndex, int inEndIndex) {
			return true;
		}


	}
}
