package android.taobao.imagebinder;

import android.graphics.drawable.Drawable;

public interface ImageBinder$ProgressImageMaker {
	/**
	 * progress is 0 when binding starts, then a multiple of 10 up to 100; returning null shows no
	 * progress image.
	 */
	public Drawable getProgressImage(int progress);
}
