/*
 * BitmapDrawable that remembers the pool ImageHandler it was built from, so whoever holds it can
 * pass getImageHandler() to releaseImageHandler and lower that image's count.
 */
package com.taobao.tao.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.taobao.tao.imagepool.ImageHandler;

/**
 * 图片池中图片的 Drawable, 持有它的 ImageHandler; 用完后交还图片池 (ImagePool.releaseImageHandler)
 */
public class TBDrawable extends BitmapDrawable {
	private final ImageHandler handler;

	public TBDrawable(Resources res, Bitmap bitmap, ImageHandler handler) {
		super(res, bitmap);
		this.handler = handler;
	}

	public ImageHandler getImageHandler() {
		return handler;
	}
}
