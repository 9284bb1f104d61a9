/*
 * Per-URL entry of the image pool. It holds a fixed URL and cache policy, the bitmap set after a
 * successful load, and a count of drawables handed out, which clearCache checks before dropping
 * the entry.
 */
package com.taobao.tao.imagepool;

import android.graphics.Bitmap;

/**
 * 图片池中的一张图片: 地址, 缓存策略, 解码后的图片和使用计数
 */
public class ImageHandler {
	final String url;
	final int cachePolicy;
	Bitmap bitmap;
	int refs;

	ImageHandler(String url, int cachePolicy) {
		this.url = url;
		this.cachePolicy = cachePolicy;
	}

	public String getUrl() {
		return url;
	}
}
