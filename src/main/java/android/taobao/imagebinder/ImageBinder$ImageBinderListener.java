package android.taobao.imagebinder;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Told before a picture or a progress image goes on a view; returning true means the listener put
 * it there itself.
 */
public interface ImageBinder$ImageBinderListener {
	public boolean onImageBind(String url, boolean background, Drawable drawable, View view);

	public boolean onProgressBind(String url, Drawable drawable, View view);
}
