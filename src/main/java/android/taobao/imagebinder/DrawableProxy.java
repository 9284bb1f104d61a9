/*
 * Wraps a real Drawable loaded from a url, forwarding drawing and state calls to it and falling
 * back to Drawable defaults while it is null. Instances come from obtain(), which reuses a static
 * linked free list guarded by poolLock. They return through recycle(), which hands the real
 * drawable to the ImageBinder and keeps at most 50 spares. When draw() finds the real drawable
 * released, it asks the binder's memory for it again; failing that, it rebinds the url to the
 * bound view.
 */
package android.taobao.imagebinder;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.taobao.util.TaoLog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * drawable proxy<br>
 * DO NOT new this class directly, call obtain() to new instance.
 */
public class DrawableProxy extends Drawable {

	private DrawableProxy(Drawable realDrawable, String url,
			ImageBinder imgBinder) {
		TaoLog.Logd("DrawableProxy", "create DrawableProxy:" + url);
		mRealDrawable = realDrawable;
		this.url = url;
		recycled = false;
		this.imageBinder = imgBinder;
	}

	/**
	 * obtain an instance of the class.
	 * 
	 * @param realDrawable
	 *            real drawable added to the proxy
	 * @param url
	 *            drawable url
	 * @param imageBinder
	 *            image binder
	 * @return a pooled or new DrawableProxy instance
	 */
	public static DrawableProxy obtain(Drawable realDrawable, String url,
			ImageBinder imageBinder) {
		DrawableProxy dp = null;

		synchronized (poolLock) {
			// Pops the head of the free list and resets the fields that recycle() cleared;
			// recycle() already set bindedView to null, so it stays unbound until setBindedView.
			if (pool != null) {
				dp = pool;
				pool = pool.mNext;
				dp.mNext = null;
				dp.recycled = false;
				dp.url = url;
				dp.imageBinder = imageBinder;
				dp.mRealDrawable = realDrawable;
				poolSize--;
				return dp;
			}
		}

		// The pool is empty, so a fresh instance is built outside the lock.
		dp = new DrawableProxy(realDrawable, url, imageBinder);
		return dp;
	}

	@Override
	public void clearColorFilter() {
		if (mRealDrawable != null) {
			mRealDrawable.clearColorFilter();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Not recycled but without a real drawable means flushImg2Cache released it earlier, so
		// the image is looked up again in the binder's memory.
		if (!recycled == true && mRealDrawable == null) {
			TaoLog.Logd("DrawableProxy", "reload:" + url);
			mRealDrawable = imageBinder.getDrawableInMem(url);
			if (mRealDrawable == null && bindedView != null) {
				// Marking the proxy recycled keeps later draws out of this reload branch while the
				// binder sets the url on the view again.
				recycled = true;

				// The proxy counts as the background only when the view's background is this exact
				// instance; any other case is sent to setImageDrawable, which needs the view to be
				// an ImageView.
				if (bindedView.getBackground() == this) {
					imageBinder.setBackgroundDrawable(url, bindedView);
				} else {
					imageBinder.setImageDrawable(url, (ImageView) bindedView);
				}
			} else if (mRealDrawable != null
					&& mRealDrawable.getBounds().left == 0
					&& mRealDrawable.getBounds().right == 0
					&& mRealDrawable.getBounds().top == 0
					&& mRealDrawable.getBounds().bottom == 0) {
				// A reloaded drawable whose bounds are all zero takes the proxy's own bounds,
				// which setBounds stored while the real drawable was null.
				mRealDrawable.setBounds(getBounds());
			}
			// This call draws nothing; requesting layout and invalidating makes the reloaded image
			// appear on the next pass.
			if (bindedView != null && mRealDrawable != null) {
				bindedView.requestLayout();
				bindedView.invalidate();
			}
		} else if (mRealDrawable != null) {
			mRealDrawable.draw(canvas);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases the real drawable to the binder if the proxy is collected while still holding
		// one.
		flushImg2Cache();
		super.finalize();
	}

	protected void flushImg2Cache() {
		TaoLog.Logd("DrawableProxy", "cache img:" + url);
		if (mRealDrawable != null) {
			Drawable drawable = mRealDrawable;
			// The field is nulled before the release, so a later draw() on an unrecycled proxy
			// sees it missing and reloads.
			mRealDrawable = null;
			imageBinder.releaseDrawable(drawable);
		}
	}

	protected View getBindedView() {
		return bindedView;
	}

	@Override
	public int getChangingConfigurations() {
		return mRealDrawable != null ? mRealDrawable
				.getChangingConfigurations() : super
				.getChangingConfigurations();
	}

	@Override
	public int getIntrinsicHeight() {
		return mRealDrawable != null ? mRealDrawable.getIntrinsicHeight()
				: super.getIntrinsicHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		return mRealDrawable != null ? mRealDrawable.getIntrinsicWidth()
				: super.getIntrinsicWidth();
	}

	@Override
	public int getMinimumHeight() {
		return mRealDrawable != null ? mRealDrawable.getMinimumHeight()
				: super.getMinimumHeight();
	}

	@Override
	public int getMinimumWidth() {
		return mRealDrawable != null ? mRealDrawable.getMinimumWidth()
				: super.getMinimumWidth();
	}

	@Override
	public int getOpacity() {
		// With no real drawable this reports 0, which is PixelFormat.UNKNOWN.
		return mRealDrawable != null ? mRealDrawable.getOpacity() : 0;
	}

	@Override
	public boolean getPadding(Rect padding) {
		return mRealDrawable != null ? mRealDrawable.getPadding(padding) : super
				.getPadding(padding);
	}

	/**
	 * get real drawable
	 * 
	 * @return real drawable
	 */
	public Drawable getRealDrawable() {
		return mRealDrawable;
	}

	@Override
	public int[] getState() {
		return mRealDrawable != null ? mRealDrawable.getState() : super
				.getState();
	}

	@Override
	public Region getTransparentRegion() {
		return mRealDrawable != null ? mRealDrawable.getTransparentRegion()
				: super.getTransparentRegion();
	}

	protected String getUrl() {
		return url;
	}

	@Override
	public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs)
			throws XmlPullParserException, IOException {
		if (mRealDrawable != null) {
			mRealDrawable.inflate(r, parser, attrs);
		}
	}

	protected boolean isRecycled() {
		return recycled;
	}

	@Override
	public boolean isStateful() {
		return mRealDrawable != null ? mRealDrawable.isStateful() : super
				.isStateful();
	}

	/**
	 * recycle instance, it means the instance may be reused, don't use recycled
	 * instances.
	 */
	protected void recycle() {
		TaoLog.Logd("DrawableProxy", "recycle:" + url);
		// The drawable is released first because flushImg2Cache needs imageBinder, which is
		// cleared just after.
		flushImg2Cache();
		recycled = true;
		url = null;
		bindedView = null;
		imageBinder = null;

		synchronized (poolLock) {
			// At most 50 proxies are pooled; any proxy beyond that is not linked in and is left
			// for garbage collection.
			if (poolSize < 50) {
				mNext = pool;
				pool = this;
				poolSize++;
			}
		}

	}

	@Override
	public void setAlpha(int alpha) {
		if (mRealDrawable != null) {
			mRealDrawable.setAlpha(alpha);
		}
	}

	/**
	 * bind view to the proxy
	 * 
	 * @param view
	 *            to be binded
	 */
	protected void setBindedView(View view) {
		bindedView = view;
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		// Bounds go to the real drawable when present, otherwise onto the proxy itself.
		if (mRealDrawable != null) {
			mRealDrawable.setBounds(left, top, right, bottom);
		} else {
			super.setBounds(left, top, right, bottom);
		}
	}

	@Override
	public void setBounds(Rect bounds) {
		if (mRealDrawable != null) {
			mRealDrawable.setBounds(bounds);
		} else {
			super.setBounds(bounds);
		}
	}

	@Override
	public void setChangingConfigurations(int configs) {
		if (mRealDrawable != null) {
			mRealDrawable.setChangingConfigurations(configs);
		}
	}

	@Override
	public void setColorFilter(int color, PorterDuff.Mode mode) {
		if (mRealDrawable != null) {
			mRealDrawable.setColorFilter(color, mode);
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if (mRealDrawable != null) {
			mRealDrawable.setColorFilter(cf);
		}
	}

	@Override
	public void setDither(boolean dither) {
		if (mRealDrawable != null) {
			mRealDrawable.setDither(dither);
		}
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		if (mRealDrawable != null) {
			mRealDrawable.setFilterBitmap(filter);
		}
	}

	@Override
	public boolean setState(int[] stateSet) {
		return mRealDrawable != null ? mRealDrawable.setState(stateSet) : super
				.setState(stateSet);
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		return mRealDrawable != null ? mRealDrawable.setVisible(visible,
				restart) : super.setVisible(visible, restart);
	}

	/**
	 * True after recycle() or after draw() handed rebinding to the binder; either way draw() stops
	 * trying to reload.
	 */
	private boolean recycled = false;

	private String url = null;

	private ImageBinder imageBinder = null;

	private View bindedView;

	protected Drawable mRealDrawable;

	/**
	 * Link to the next pooled proxy, non-null only while this instance sits in the free list.
	 */
	protected DrawableProxy mNext;

	/**
	 * Head of the free list; pool, poolSize and every mNext in the list change only while holding
	 * poolLock.
	 */
	private static DrawableProxy pool;

	private static Object poolLock = new Object();

	private static int poolSize = 0;
}
