/*
 * Binds pictures named by url to views, either as an ImageView's image or as any view's
 * background, and records per view what it shows or still waits for. A bind first asks the
 * subclass for an in-memory drawable and shows it wrapped in a DrawableProxy. On a miss it records
 * the url as pending, can show a progress image, and asks the subclass to download. Progress and
 * completion reports become messages on a handler bound to the main looper, so progress images and
 * finished proxies are swapped in on the main thread for every view still waiting on that url.
 * Binding, recycle and flushImg2Cache throw unless called on the main thread.
 */
package android.taobao.imagebinder;

import android.app.Application;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.taobao.util.CalledFromWrongThreadException;
import android.taobao.util.SafeHandler;
import android.taobao.util.TaoLog;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.taobao.tao.imagepool.ImagePool;
import com.taobao.tao.util.TBDrawable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ImageBinder implements Handler.Callback{
	/**
	 * Maps each ImageView to the DrawableProxy it shows, or to the url String it is still waiting
	 * for; the value's type tells the two states apart throughout.
	 */
	private Map imageMap;
	/**
	 * Same two states as imageMap, for views whose background is bound.
	 */
	private Map backgroundMap;
	private SafeHandler handler;
	private ImageBinderListener listener;
	/**
	 * Milliseconds per priority unit by which a finished download's bind is postponed; 0 binds at
	 * once.
	 */
	private long delayTime;
	private boolean showProgress;
	private ProgressImageMaker progressImageMaker;
	/**
	 * The progress drawable each waiting view currently shows, kept so it can go back to the image
	 * pool when replaced.
	 */
	private Map progressDrawables;
	private ScaleType progressScaleType;
	/**
	 * Scale type an ImageView had before progressScaleType replaced it, restored when the real
	 * picture arrives.
	 */
	private Map scaleTypes;
	
	/**
	 * Animation resource played on a view when a downloaded picture is bound; 0 plays none.
	 */
	private int animationId;
	private Application application;
	public ImageBinder() {
		super();
		delayTime = 0;
		showProgress = false;
		progressScaleType = ScaleType.CENTER;
		// Concurrent maps, since onImageDownloaded and onImageProgress read them and are not
		// themselves checked to run on the main thread.
		imageMap = new ConcurrentHashMap();
		backgroundMap = new ConcurrentHashMap();
		progressDrawables = new ConcurrentHashMap();
		scaleTypes = new ConcurrentHashMap();
		// The handler runs on the main looper with this object as callback, so handleMessage runs
		// on the main thread whichever thread posts.
		handler = new SafeHandler(Looper.getMainLooper(),this);
	}
	/**
	 * application is the context the animation named by animationId is loaded from.
	 */
	public ImageBinder(int animationId,Application application){
		this();
		this.animationId = animationId;
		this.application = application;
	}

	
	public void setProgressScaleType(ScaleType progressScaleType){
		this.progressScaleType = progressScaleType;
	}
	/**
	 * Main thread only. Bound proxies are recycled and detached from their views, but pending urls
	 * are just dropped from the maps without cancelDownload, and saved scale types are discarded
	 * rather than put back before the subclass cache is cleared.
	 */
	public void recycle(){
		if(Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()){
			throw new CalledFromWrongThreadException();
		}
		Object[] objects = backgroundMap.entrySet().toArray();
		for(int i=0;i<objects.length;i++){
			Object value = ((Map.Entry)objects[i]).getValue();
			if(value instanceof DrawableProxy){
				((DrawableProxy)value).recycle();
				((View)((Map.Entry)objects[i]).getKey()).setBackgroundDrawable(null);
			}
		}
		backgroundMap.clear();
		objects = imageMap.entrySet().toArray();
		for(int i=0;i<objects.length;i++){
			Object value = ((Map.Entry)objects[i]).getValue();
			if(value instanceof DrawableProxy){
				((DrawableProxy)value).recycle();
				((ImageView)((Map.Entry)objects[i]).getKey()).setImageDrawable(null);
			}
		}
		imageMap.clear();
		
		// Progress drawables are only handed back to the pool; the views keep showing them.
		objects = progressDrawables.entrySet().toArray();
		for(int i=0;i<objects.length;i++){
			Drawable value = (Drawable) ((Map.Entry)objects[i]).getValue();
			if(value != null){
				if(value instanceof TBDrawable)
					ImagePool.instance().releaseImageHandler(((TBDrawable)value).getImageHandler());
			}
		}
		progressDrawables.clear();
		
		scaleTypes.clear();
		clearCache();
	}
	/**
	 * Main thread only; asks each bound proxy in both maps to flush its image to the cache, skips
	 * views still waiting, and changes no map.
	 */
	public void flushImg2Cache(){
		if(Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()){
			throw new CalledFromWrongThreadException();
		}
		Object[] objects = backgroundMap.entrySet().toArray();
		for(int i=0;i<objects.length;i++){
			Object value = ((Map.Entry)objects[i]).getValue();
			if(value instanceof DrawableProxy){
				((DrawableProxy)value).flushImg2Cache();
			}
		}
		objects = imageMap.entrySet().toArray();
		for(int i=0;i<objects.length;i++){
			Object value = ((Map.Entry)objects[i]).getValue();
			if(value instanceof DrawableProxy){
				((DrawableProxy)value).flushImg2Cache();
			}
		}
	}
	
	public void setImageBinderListener(ImageBinderListener listener){
		this.listener = listener;
	}
	
	public void setDelayTime(long time){
		delayTime = time;
	}
	
	/**
	 * Both setters return true when the view ends up with a picture or with nothing for a null
	 * url, and false while a download is pending.
	 */
	public boolean setBackgroundDrawable(String fileName,View view){
		return bindImage(fileName,view,backgroundMap,true);
	}
	public boolean setImageDrawable(String fileName,ImageView view){
		return bindImage(fileName,view,imageMap,false);
	}
	/**
	 * Checked synchronously in bindImage; a non-null result is shown at once with no download.
	 */
	protected abstract Drawable getDrawableInMem(String url);
	
	protected abstract void downloadImg(String url);
	protected abstract void cancelDownload(String url);
	protected abstract void clearCache();
	public void showProgress(boolean showProgress){
		this.showProgress = showProgress;
	}
	public boolean isShowProgress(){
		return showProgress;
	}
	public abstract void pauseDownload();
	public abstract void resumeDownload();
	/**
	 * Looked up through obtainProxy once a download has finished, to build the proxy that gets
	 * bound.
	 */
	protected abstract Drawable getDrawable(String key);

	public abstract void destroy();
	
	public void setProgressImageMaker(ProgressImageMaker maker){
		progressImageMaker = maker;
	}
	/**
	 * Used for progress updates; null when no maker is set, which updateBoundDrawables then
	 * ignores.
	 */
	private Drawable getProgressDrawable(int progress){
		if(progressImageMaker != null){
			return progressImageMaker.getProgressImage(progress);
		}
		return null;
	}
	/**
	 * Undoes what the view already holds before binding the new url. Example: a view waiting on
	 * url A is rebound to B, so A's download is cancelled; if B is in memory it is shown and true
	 * returned, else B is recorded, downloaded, and false returned.
	 */
	private boolean bindImage(String fileName,View view,Map map, boolean background) {
		if(Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()){
			throw new CalledFromWrongThreadException();
		}
		Object object = map.get(view);
		if(object != null){
			if(object instanceof DrawableProxy){
				// The same url on a live proxy is a no-op; any other case clears the view and
				// recycles the old proxy before rebinding.
				if(fileName != null && fileName.equals(((DrawableProxy)object).getUrl())
						&& !((DrawableProxy)object).isRecycled()){
					TaoLog.Logi("ImageBinder", "rebind and loaded:" + fileName);
					return true;
				}else{
					if(background)
						view.setBackgroundDrawable(null);
					else
						((ImageView)view).setImageDrawable(null);
					((DrawableProxy)object).recycle();
				}
			}else if(!object.equals(fileName)){
					// The view was waiting for another url, so that download is cancelled, its
					// progress drawable given back and its scale type restored. A repeat call for
					// the same pending url returns false without a second download.
					cancelDownload((String)object);
					releaseDrawable((Drawable)progressDrawables.remove(view));
					if(!background && scaleTypes.get(view) != null)
						((ImageView)view).setScaleType((ScaleType)scaleTypes.remove(view));
			}else{
				TaoLog.Logi("ImageBinder", "rebind and loading:" + fileName);
				return false;
			}
		}
		// A null url leaves the view empty and unbound, after any old binding was undone above.
		if(fileName == null){
			TaoLog.Logi("ImageBinder", "url is null error");
			map.remove(view);
			return true;
		}
		DrawableProxy holder = obtainProxyInMem(fileName);
		if(holder != null){
			// The proxy enters the map even when the listener drew it itself, so recycle and
			// flushImg2Cache still reach it.
			holder.setBindedView(view);
			if(listener == null || listener.onImageBind(fileName, background, holder.getRealDrawable(), view)== false){
				if(background)
					view.setBackgroundDrawable(holder);
				else
					((ImageView)view).setImageDrawable(holder);
			}
			map.put(view, holder);
			TaoLog.Logd("ImageBinder", "image binded:" + fileName);
			return true;
		}else{
			TaoLog.Logd("ImageBinder", "image to be downloaded:" + fileName);
			if(isShowProgress()){
				if(progressImageMaker != null){
					// The scale type is saved before progressScaleType overrides it, so bindProxy
					// can restore it.
					if(!background && (view instanceof ImageView))
						scaleTypes.put(view, ((ImageView)view).getScaleType());
					Drawable proDrawable = progressImageMaker.getProgressImage(0);
					if(proDrawable != null){
						if(listener == null || listener.onProgressBind(fileName, proDrawable, view) == false){
								if(background)
									view.setBackgroundDrawable(proDrawable);
								else{
									((ImageView)view).setScaleType(progressScaleType);
									((ImageView)view).setImageDrawable(proDrawable);
								}
						}
						// Recorded even when the listener placed it, so it is released once
						// replaced.
						progressDrawables.put(view, proDrawable);
					}
				}
			}
			// The pending url is recorded before downloadImg, so a completion reported during that
			// call already finds this view waiting.
			map.put(view, fileName);
			downloadImg(fileName);
			return false;
		}
	}
	/**
	 * Gives a drawable a proxy no longer shows back to the image pool, if it came from there.
	 */
	protected void releaseDrawable(Drawable drawable){
		if(drawable instanceof TBDrawable)
			ImagePool.instance().releaseImageHandler(((TBDrawable)drawable).getImageHandler());
	}
	/**
	 * Wraps the subclass's in-memory drawable for the url; null when it is not in memory.
	 */
	private DrawableProxy obtainProxyInMem(String fileName){
		Drawable drawable = getDrawableInMem(fileName);
		if(drawable != null){
			return DrawableProxy.obtain(drawable,fileName,this);
		}
		return null;
	}
	/**
	 * Like obtainProxyInMem but uses getDrawable; used after a download has finished.
	 */
	private DrawableProxy obtainProxy(String fileName){
		Drawable drawable = getDrawable(fileName);
		if(drawable != null){
			return DrawableProxy.obtain(drawable,fileName,this);
		}
		return null;
	}
	// 1001: downloaded image ready to bind, 1002: progress drawable update
	public boolean handleMessage(Message msg) {
		boolean retValue = false;
		if(msg.what==1001){
			DrawableProxy holder = (DrawableProxy) msg.obj;
			// obtainProxy found nothing for the url, so the views stay pending.
			if(holder == null){
				return true;
			}
			// Background views are served first; if one took holder, each image view gets a fresh
			// proxy from obtainProxy, otherwise the first matching image view takes holder.
			bindProxy(backgroundMap, holder.getUrl(), true, holder);
			if(holder.getBindedView() == null)
				bindProxy(imageMap, holder.getUrl(), false, holder);
			else
				bindProxy(imageMap, holder.getUrl(), false, null);
			// No waiting view took holder, e.g. every view was rebound before the message arrived,
			// so it is recycled here.
			if(holder.getBindedView() == null){
				holder.recycle();
			}
			retValue = true;
		}else if(msg.what == 1002){
			// The url travels in the message bundle because obj carries the drawable.
			String url = msg.getData().getString("url");
			Drawable progressDrawable = (Drawable) msg.obj;
			updateBoundDrawables(backgroundMap, url, true, progressDrawable);
			updateBoundDrawables(imageMap, url, false, progressDrawable);
			retValue = true;
		}
		return retValue;
	}

	private void updateBoundDrawables(Map map,String url, boolean background,Drawable holder) {
		// A null drawable, as when no ProgressImageMaker is set, leaves the views unchanged.
		if(holder == null){
			return;
		}
		Object[] objects = map.entrySet().toArray();
		for(int i=0;i<objects.length ;i++){
			if((((Map.Entry)objects[i]).getValue()) instanceof String) {
				String tempUrl = (String)((Map.Entry)objects[i]).getValue();
				if(url.equals(tempUrl)) {
				    View bindedView = (View) ((Map.Entry)objects[i]).getKey();
				    // The previous progress drawable goes back to the pool before the new one
				    // replaces it in progressDrawables.
				    Drawable lastProgressDrawable = (Drawable) progressDrawables.get(bindedView);
				    if(lastProgressDrawable != null){
				    	if(lastProgressDrawable instanceof TBDrawable)
				    		ImagePool.instance().releaseImageHandler(((TBDrawable)lastProgressDrawable).getImageHandler());
				    }
				    progressDrawables.put(bindedView, holder);
				    if(listener == null || listener.onProgressBind(url, holder, bindedView) == false){
						// The target is picked by view type: any non-ImageView gets the drawable
						// as background, an ImageView gets it as its image with progressScaleType.
						if(!(bindedView instanceof ImageView)){
							bindedView.setBackgroundDrawable(holder);
						}else{
							((ImageView)bindedView).setScaleType(progressScaleType);
							((ImageView)bindedView).setImageDrawable(holder);
						}
				    }
				}
			}
		}
	}
	private void bindProxy(Map map, String url, boolean background,DrawableProxy proxy) {
		// Works on an array snapshot of the entries because matching entries are replaced by
		// proxies inside the loop.
		Object[] objects = map.entrySet().toArray();
		for(int i=0;i<objects.length ;i++){
			if((((Map.Entry)objects[i]).getValue()) instanceof String) {
				String tempUrl = (String)((Map.Entry)objects[i]).getValue();
				if(url.equals(tempUrl)) {
					// the given proxy serves the first matching view only; later views get their own
					DrawableProxy boundProxy;
					if(proxy != null){
						boundProxy = proxy;
						proxy = null;
					}else{
						boundProxy = obtainProxy(url);
					}
					// When getDrawable yields nothing, the view stays pending on the url.
					if(boundProxy == null)
						continue;
				    View bindedView = (View) ((Map.Entry)objects[i]).getKey();
				    Drawable lastProgressDrawable = (Drawable) progressDrawables.get(bindedView);
				    // Only a TBDrawable progress image is released and removed from
				    // progressDrawables; other kinds stay recorded.
				    if(lastProgressDrawable!= null && lastProgressDrawable instanceof TBDrawable){
				    	ImagePool.instance().releaseImageHandler(((TBDrawable)lastProgressDrawable).getImageHandler());
				    	progressDrawables.remove(bindedView);
				    }
				    
					if(listener == null || listener.onImageBind(url, background, boundProxy.getRealDrawable(), bindedView) == false){
						if(background)
							bindedView.setBackgroundDrawable(boundProxy);
						else if(bindedView instanceof ImageView){
							ImageView view = (ImageView) bindedView;
							// The saved scale type is read, not removed, so it stays in scaleTypes
							// after the bind.
							if(scaleTypes.get(bindedView) != null)
								view.setScaleType((ScaleType) scaleTypes.get(bindedView));
							view.setImageDrawable(boundProxy);
						}
						if(animationId != 0){
							bindedView.startAnimation(AnimationUtils.loadAnimation(application,animationId));
							TaoLog.Logd("ImageBinder", "animation:" + bindedView.toString());
						}
					}
					// The map entry switches from the url String to the proxy, marking the view as
					// bound.
					boundProxy.setBindedView(bindedView);
					map.put(bindedView, boundProxy);
					TaoLog.Logd("ImageBinder","image download and bind:" + url);
				}
			}
		}
	}
	/**
	 * Posts a bind only while some view still waits for the url. The delay is delayTime times
	 * priority; e.g. delayTime 100 and priority 3 postpone the bind by 300 ms.
	 */
	protected void onImageDownloaded(String url,int priority) {
		TaoLog.Logd("ImageBinder","image download:" + url);
		if(this.backgroundMap.containsValue(url)|| this.imageMap.containsValue(url)){
			Message msg = Message.obtain();
			msg.what = 1001;
				// May be null if getDrawable finds nothing; handleMessage then does nothing.
				msg.obj = this.obtainProxy(url);
			if(delayTime != 0){
				handler.sendMessageDelayed(msg, delayTime*priority);
			}else{
				handler.sendMessage(msg);
			}
		}
	}
	
	
	/**
	 * Posts a progress update only when progress is shown and some view waits for the url.
	 */
	protected void onImageProgress(String url,int loaded,int total){
		if(isShowProgress()){
			TaoLog.Logd("ImageBinder","image onProgress:" + loaded + "/" + total);
			if(this.backgroundMap.containsValue(url)|| this.imageMap.containsValue(url)){
				Message msg = Message.obtain();
				msg.what = 1002;
				// Integer division rounds down to a multiple of 10: loaded 37 of total 100 gives
				// 370/100 = 3, times 10 = 30. total must be non-zero.
				msg.obj = getProgressDrawable(loaded*10/total*10);
				msg.getData().putString("url", url);
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Told before a picture or a progress image goes on a view; returning true means the listener put
	 * it there itself.
	 */
	public interface ImageBinderListener {
		public boolean onImageBind(String url, boolean background, Drawable drawable, View view);

		public boolean onProgressBind(String url, Drawable drawable, View view);
	}

	/**
	 * Called with 0 when a download starts and with multiples of 10 as it proceeds; a null result
	 * shows nothing.
	 */
	public interface ProgressImageMaker {
		public Drawable getProgressImage(int progress);
	}
}
