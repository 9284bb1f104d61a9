package android.taobao.imagebinder;

import android.app.Application;
import android.graphics.drawable.Drawable;

import com.taobao.tao.imagepool.ImagePool;

import java.util.ArrayList;

/**
 * ImageBinder whose pictures come from the image pool: the urls to download form one pool group
 * of the given priority and cache policy (0: memory only, dropped when the binder is cleared).
 */
public class ImagePoolBinder extends ImageBinder {
	/** Urls waiting for download; the group takes them in order from nextIndex. */
	final ArrayList<String> urls = new ArrayList<String>();
	int nextIndex = 0;
	volatile boolean paused = false;
	final Config config;
	private final ImagePoolBinder$ImageGroupImp group;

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
		group = new ImagePoolBinder$ImageGroupImp(this, name, app, priority, cachePolicy);
	}

	/** Called with urls locked: the url is done, the cursor keeps pointing at the same next url. */
	void onUrlDownloaded(String url) {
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
}
