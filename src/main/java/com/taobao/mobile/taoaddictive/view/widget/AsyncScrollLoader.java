/*
 * Loads images for list rows in the background and holds back the loading and showing while the
 * list scrolls. setBitmapOnImageViewAt puts a cached bitmap in place at once, or shows a
 * placeholder and queues a LoadRunnable in a bounded queue. When scrolling goes idle, or an item
 * is selected, the queue is emptied onto a low-priority loader thread. Each LoadRunnable reads the
 * cache, else FileUtils.getFromUrl, stores the result and posts an ItemUpdateRunnable to the UI
 * thread if the row still carries the same key tag. sLock guards the queue and scroll state shared
 * by both threads, and setLoaderListener must be called before any binding.
 */
package com.taobao.mobile.taoaddictive.view.widget;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.util.FileUtils;

import java.util.LinkedList;

public class AsyncScrollLoader<T> implements AbsListView.OnScrollListener, AdapterView.OnItemSelectedListener {

    /**
     * Supplied by the adapter: maps a row and key to an image path and to the ImageView to fill,
     * and gives the placeholder bitmaps.
     */
    public interface AsyncLoaderListener<E> {
        String getImagePath(int pos, E key, Object... args);
        ImageView selectImageView(int pos, E key, View itemView, Object... args);
        Bitmap getLoadingImage(int pos, Object... args);
        Bitmap getNoImage(int pos, Object... args);
    }

    final String TAG = "AsyncAbsScrollLoader";
    final boolean DEBUG_SHOW = true;
    final boolean IMAGE_SHOW = true;

    /**
     * While false, rows with no cached bitmap get the no-image placeholder and nothing is queued.
     */
    private boolean loadImage = false;

    private void Log(String msg) {
        if (DEBUG_SHOW) {
            com.taobao.mobile.taoaddictive.util.Log.d(TAG, msg);
        }
    }

    /**
     * putRunnable only trims the queue when it is longer than this, so it holds at most 13
     * entries.
     */
    private static final int DEFAULT_LOAD_COUNT = 12;
    /**
     * Zero, so every drained runnable is posted with no delay and they run in queue order.
     */
    private static final long DELAY_ON_LOAD = 0;

    /**
     * Read and changed only under sLock, from the UI thread when queuing and from the loader
     * thread when a paused LoadRunnable re-queues itself.
     */
    private LinkedList<Runnable> loadQueue = null;

    private Context mContext;

    private AsyncLoaderListener<T> listener = null;
    private Handler uiHandler = null;
    /**
     * uiHandler runs ItemUpdateRunnable and the idle checks; loadHandler runs LoadRunnable on the
     * HandlerThread started in asyncInit.
     */
    private Handler loadHandler = null;

    /**
     * 图片/模型缓存器
     */
    private LruCache<T, Bitmap> imageCache = null;

    private boolean loaderWork = true;

    /**
     * Written under sLock by onScrollStateChanged and read by both threads to pause loads and
     * updates while the list moves.
     */
    private volatile int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * Static, so every AsyncScrollLoader instance shares this one lock.
     */
    private static Object sLock = new Object();

    private int mFirstVisible = 0;

    /**
     * Starts at 10 so loadPosition keeps it unless a later onScroll has set it to 0.
     */
    private int mVisibleCount = 10;

    public AsyncScrollLoader(Context context) {
        mContext = context;
        asyncInit();
    }

    public void setLoadImage(boolean load) {
        loadImage = load;
    }

    /**
     * 传入 position+itemView+key+ImageView, 根据具体ITEM判断
     */
    public synchronized boolean setBitmapOnImageViewAt(int pos, T key, ImageView imageView, View itemView) {
        // Without a listener nothing is bound and the method returns false.
        if (listener != null) {
            // The key tag lets a later LoadRunnable or ItemUpdateRunnable tell whether a recycled
            // row view still shows this key.
            itemView.setTag(R.id.item_tag_pos, key);
            String path = listener.getImagePath(pos, key);
            // Empty paths and paths containing backslash-N count as having no image, and the
            // ImageView is left untouched.
            if (TextUtils.isEmpty(path) || path.contains("\\N")) {
                return false;
            }
            if (!TextUtils.isEmpty(path)) {
                // Cache hits are shown at once with CENTER_CROP, the same scale type
                // ItemUpdateRunnable uses.
                Bitmap bm = imageCache.get(key);
                if (bm != null && !bm.isRecycled()) {
                    imageView.setImageBitmap(bm);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else {
                    // The loading placeholder uses CENTER_INSIDE until ItemUpdateRunnable swaps in
                    // the real bitmap.
                    if (loadImage) {
                        imageView.setImageBitmap(listener.getLoadingImage(pos));
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        // Only queued here; nothing runs until an idle scroll state or
                        // onItemSelected empties the queue.
                        putRunnable(new LoadRunnable(pos, key, path, itemView));
                    } else {
                        imageView.setImageBitmap(listener.getNoImage(pos));
                    }
                }
                // True means a path existed, whether the bitmap was shown, queued or replaced by
                // the no-image placeholder.
                return true;
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageBitmap(listener.getNoImage(pos));
            }
        }
        return false;
    }


    private void asyncInit() {
        // getMemoryClass gives the app's heap limit in megabytes.
        int memClass = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        Log("asyncInit memClass=" + memClass);
        // One eighth of the heap in bytes: a memory class of 64 gives 1024 * 1024 * 64 / 8 =
        // 8,388,608.
        int maxSize = 1024 * 1024 * memClass/ 8;
        imageCache = new LruCache<T, Bitmap>(maxSize){
            @Override
            protected int sizeOf(T key, Bitmap value) {
                // Counts bytes so it matches maxSize; a 200 x 200 ARGB_8888 bitmap is 800 * 200 =
                // 160,000 bytes, so about 52 fit in 8 MB.
                return (value == null) ? 0 : (value.getRowBytes() * value.getHeight());
            }
        };
        // A Handler made with no looper binds to the calling thread's looper, so the constructor
        // must run on the UI thread.
        uiHandler = new Handler();
        // Lowest priority so decoding does not compete with the UI thread while scrolling.
        HandlerThread loadThread = new HandlerThread("LoadHandler",
                Process.THREAD_PRIORITY_LOWEST);
        loadThread.start();
        loadHandler = new Handler(loadThread.getLooper());
        loadQueue = new LinkedList<Runnable>();
    }

    private void putRunnable(Runnable r) {
        if (r != null) {
            synchronized (sLock) {
                // When full, the oldest request, usually for a row already scrolled past, is
                // dropped to make room.
                if (loadQueue.size() > DEFAULT_LOAD_COUNT) {
                    loadQueue.removeFirst();
                }
                loadQueue.addLast(r);
            }
        }
    }

    public void loadPosition(AdapterView<?> view) {
        synchronized (sLock) {
            mFirstVisible = view.getFirstVisiblePosition();
            int count = view.getLastVisiblePosition() - mFirstVisible;
            // At least DEFAULT_LOAD_COUNT: first 5 and last 9 gives 4, which becomes 12.
            count = (count < DEFAULT_LOAD_COUNT) ? DEFAULT_LOAD_COUNT : count;
            // The computed count is stored only when mVisibleCount is 0.
            mVisibleCount = (mVisibleCount == 0) ? count : mVisibleCount;
        }
        Log("scroll snap load first=" + mFirstVisible + " | visible=" + mVisibleCount);
    }

    /**
     * Runs on the UI thread and puts a loaded bitmap into its ImageView once scrolling has
     * stopped.
     */
    class ItemUpdateRunnable implements Runnable {
        View itemView;
        T key;
        ImageView imageView;

        Bitmap bm = null;
        boolean needCheck = false;
        int position;

        ItemUpdateRunnable(ImageView imgView, Bitmap b) {
            imageView = imgView;
            bm = b;
        }

        public void setViewAndPos(int pos, T k, View v) {
            itemView = v;
            position = pos;
        }

        @Override
        public void run() {
            // needCheck starts false, so this tag check runs only if it is set to true.
            if (needCheck) {
                if (itemView == null) {
                    return;
                }
                Object objPos = itemView.getTag(R.id.item_tag_pos);
                if (objPos != null && objPos.equals(key)) {

                } else {
                    return;
                }
            }
            synchronized (sLock) {
                // While the list moves, the bitmap is not applied and the same runnable retries
                // every second until the state is idle.
                if (mScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                    uiHandler.postDelayed(this, 1000);
                    return;
                }
            }
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(bm);
            // Drops this runnable's reference once the ImageView holds the bitmap.
            bm = null;
        }
    }

    /**
     * Runs on the loader thread and fetches one row's bitmap by key and path.
     */
    class LoadRunnable implements Runnable {
        T key;
        int position;
        String filepath;
        View itemView;

        public LoadRunnable(int pos, T k, String path) {
            key = k;
            position = pos;
            filepath = path;
        }

        public LoadRunnable(int pos, T k, String path, View v) {
            this(pos, k, path);
            itemView = v;
        }

        @Override
        public void run() {
            // Requests built without an item view are ignored, since the target ImageView is
            // looked up from it.
            if (listener == null || itemView == null) {
                return;
            }

            // Scrolling began after the drain, so the request goes back into the bounded queue,
            // where it may be dropped if newer requests fill it.
            synchronized (sLock) {
                if (mScrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                    putRunnable(this);
                    return;
                }
            }

            ImageView goodsImage = listener.selectImageView(position, key, itemView);
            // The cache is checked again because another request for the same key may have loaded
            // it since this one was queued.
            Bitmap bm = imageCache.get(key);
            if (bm == null) {
                bm = FileUtils.getFromUrl(filepath);
            }
            if (bm != null && !bm.isRecycled()) {
                // Cached even when the row has since been recycled, so scrolling back shows it at
                // once.
                imageCache.put(key, bm);
                Object tagId = itemView.getTag(R.id.item_tag_pos);
                // A recycled row now tagged with another key does not get this bitmap.
                if (goodsImage != null && tagId != null && tagId.equals(key)) {
                    ItemUpdateRunnable r = new ItemUpdateRunnable(goodsImage, bm);
                    r.setViewAndPos(position, key, itemView);
                    // The update is posted to the UI thread after 100 ms rather than set here,
                    // since views may only be changed on the UI thread.
                    uiHandler.postDelayed(r, 100);
                }
            }
        }
    }

    /**
     * Ends the load thread. The screen that owns the list calls it when it is destroyed.
     */
    public void destroy() {
        // Quitting the looper drops posted LoadRunnables that have not run yet.
        loadHandler.getLooper().quit();
    }

    /**
     * Evicting empties the cache, so later binds show placeholders and load again.
     */
    public synchronized void clearCache() {
        if (imageCache != null) {
            imageCache.evictAll();
        }
    }

    public void setLoaderListener(AsyncLoaderListener<T> l) {
        listener = l;
    }

    private AbsListView.OnScrollListener outerListener = null;

    /**
     * Gets every onScroll and onScrollStateChanged after this loader has handled it.
     */
    public void setExtraOnScrollListener(AbsListView.OnScrollListener l) {
        outerListener = l;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos,
                               long l) {
        Log("item selected pos=" + pos);
        // After 200 ms on the loader thread, empties the queue the same way an idle scroll state
        // does.
        loadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrolling = false;
                if (loaderWork) {
                    Log("SCROLL idle >>> first=" + mFirstVisible + " | count=" + mVisibleCount);
                    synchronized (sLock) {
                        int runnableCount = 0;
                        int visibleQueue = loadQueue.size();
                        // Stops early if the scroll state leaves idle, leaving the rest queued.
                        while (mScrollState == OnScrollListener.SCROLL_STATE_IDLE
                                && visibleQueue > 0) {
                            loadHandler.postDelayed(loadQueue.removeFirst(),
                                    DELAY_ON_LOAD * (runnableCount));
                            runnableCount++;
                            visibleQueue--;
                        }
                    }
                }
            }
        }, 200);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Set on any onScroll while touching or flinging; the delayed idle checks only fire if no such
     * onScroll came within their 200 ms.
     */
    private volatile boolean scrolling = false;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        synchronized (sLock) {
            // Kept under sLock because loadPosition and the log lines on the loader thread read
            // these values.
            mFirstVisible = firstVisibleItem;
            mVisibleCount = visibleItemCount;
        }
        switch (mScrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                scrolling = false;
                // Each onScroll while idle, such as after a data or position change, schedules an
                // idle drain 200 ms later unless scrolling starts first. The drain calls
                // onScrollStateChanged on the UI thread, as the outer listener expects.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!scrolling) {
                            onScrollStateChanged(view, OnScrollListener.SCROLL_STATE_IDLE);
                        }
                    }
                }, 200);
                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case OnScrollListener.SCROLL_STATE_FLING:
                scrolling = true;
                break;
        }

        // Forwarded after the loader's own handling, with the arguments unchanged.
        if (outerListener != null) {
            outerListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        Log("onScrollStateChange scrollState=" + scrollState);
        synchronized (sLock) {
            // Written under sLock so a LoadRunnable checking it on the loader thread sees a
            // consistent state.
            mScrollState = scrollState;
        }
        switch (mScrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                scrolling = false;
                // Moves queued requests to the loader thread in queue order, each with delay
                // DELAY_ON_LOAD times its index, which is 0 for all.
                if (loaderWork) {
                    Log("SCROLL idle >>> first=" + mFirstVisible + " | count=" + mVisibleCount);
                    synchronized (sLock) {
                        int runnableCount = 0;
                        int visibleQueue = loadQueue.size();
                        while (mScrollState == OnScrollListener.SCROLL_STATE_IDLE
                                && visibleQueue > 0) {
                            loadHandler.postDelayed(loadQueue.removeFirst(),
                                    DELAY_ON_LOAD * (runnableCount));
                            runnableCount++;
                            visibleQueue--;
                        }
                    }
                }
                break;
            case OnScrollListener.SCROLL_STATE_FLING:
                    // If onScroll has reported movement, waits 200 ms; if no further onScroll
                    // arrives in that time, the fling is treated as ended.
                    if (scrolling) {
                        scrolling = false;
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!scrolling) {
                                    onScrollStateChanged(view, OnScrollListener.SCROLL_STATE_IDLE);
                                }
                            }
                        }, 200);
                    } else {
                        Log("onScrollStateChange edge Stop");
                        // No movement since the last check, so the list is at an edge; idle is
                        // applied at once and outerListener is told IDLE before this call forwards
                        // FLING.
                        onScrollStateChanged(view, SCROLL_STATE_IDLE);
                    }
                break;
        }

        // Forwards the state this call received, even when a nested call has already forwarded
        // IDLE.
        if (outerListener != null) {
            outerListener.onScrollStateChanged(view, scrollState);
        }
    }

}
