package android.taobao.imagebinder;

import android.app.Application;
import android.taobao.util.TaoLog;

import com.taobao.tao.imagepool.ImageGroupBase;
import com.taobao.tao.imagepool.ImagePool;
import com.taobao.tao.imagepool.ScheduleInfo;

import java.util.ArrayList;

/**
 * Hands out urls from binder.urls using binder.nextIndex as a cursor, under the urls lock;
 * binder.paused stops scheduling.
 */
public class ImagePoolBinder$ImageGroupImp extends ImageGroupBase{
	final ImagePoolBinder binder;
	public ImagePoolBinder$ImageGroupImp(ImagePoolBinder binder,String name,Application app,int priority,int cachePolicy) {
		super(name,app,priority,cachePolicy);
		this.binder = binder;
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

	public void feedImage(int result, String url, int error) {
		if(result == 0){
			TaoLog.Logd("ImagePoolBinder","downloadSuccess:" + url);
			synchronized (binder.urls) {
				binder.onUrlDownloaded(url);
			}
			// error is passed on as the priority, which scales the bind delay.
			binder.onImageDownloaded(url,error);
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
		if(binder.paused == true){
			return null;
		}
		synchronized (binder.urls) {
			int size = binder.urls.size();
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
		binder.paused = false;
		ImagePool.instance().groupPriorityChanged(this, 2, m_priority);
	}
	public void pause() {
		binder.paused = true;
		ImagePool.instance().groupPriorityChanged(this, m_priority, 2);
	}
	public void clear(){
		if(binder.config.getCachePolicy() == 0){
			ImagePool.instance().clearCache(0);
		}
	}
	public boolean setActiveWindow(int inStartIndex, int inEndIndex) {
		return true;
	}


}
