/*
 * Exercises ImagePoolBinder, which loads pictures from urls into views through the shared
 * ImagePool, against a local backend started in setUp. Tests control download order with
 * pauseDownload and resumeDownload, watch binds through an ImageBinderListener, and inspect the
 * DrawableProxy placed in each view. They also cover giving pictures back to the pool, background
 * views, and the scale type a view has while it waits. The last two tests cover
 * BitmapHelperFactory: helpers registered directly or through SdkEntry.init claim buffers by their
 * content, and anything else goes to the default decoder. SdkEntry.init also sets the signed
 * request url format and a folder that receives pictures.
 */
package android.taobao.imagebinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import backend.BackendServer;

import com.taobao.mobile.taoaddictive.AppTestSupport;
import com.taobao.tao.imagepool.ImagePool;
import com.taobao.tao.util.BitmapHelperFactory;
import com.taobao.tao.util.IBitmapHelper;
import com.taobao.version.SdkEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagePoolBinderTest {
	Application app;
	String base;

	/** Claims data that starts with the prefix and makes a 7x7 picture of it. */
	static IBitmapHelper textPictures(final String prefix) {
		// isSupport compares the bytes, read as text in the platform charset, with the prefix.
		// Bytes2Bimap ignores the bytes and always returns a new 7x7 ARGB_8888 bitmap, so a width
		// of 7 proves this helper did the decoding.
		return new IBitmapHelper() {
			public boolean isSupport(byte[] buffer, String key) {
				return new String(buffer).startsWith(prefix);
			}

			public Bitmap Bytes2Bimap(byte[] buffer, String key) {
				return Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888);
			}
		};
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		base = "http://127.0.0.1:" + BackendServer.start().getPort();
		// The pool is a process-wide instance and is initialised again before every test.
		ImagePool.instance().Init(app, null, null);
	}

	@Test
	public void viewShowsProgressThenThePictureAndAFailedUrlComesLast() throws Exception {
		ImagePoolBinder binder = new ImagePoolBinder("pictures", app, 3, 0);
		final Drawable progress = new ColorDrawable(0xFF90CAF9);
		binder.showProgress(true);
		// The maker returns the drawable only at 0 percent; that is the picture a view shows while
		// its download is paused.
		binder.setProgressImageMaker(new ImageBinder.ProgressImageMaker() {
			public Drawable getProgressImage(int percent) {
				return percent == 0 ? progress : null;
			}
		});
		final List<String> bound = new ArrayList<String>();
		binder.setImageBinderListener(new ImageBinder.ImageBinderListener() {
			// Returning false leaves setting the drawable to the binder; the list records the
			// order in which urls are bound.
			public boolean onImageBind(String url, boolean background, Drawable drawable, View view) {
				bound.add(url);
				return false;
			}

			public boolean onProgressBind(String url, Drawable drawable, View view) {
				return false;
			}
		});
		// The flaky endpoint makes this url fail, and the assertions below expect it to bind after
		// plain even though it is requested first.
		String flaky = base + "/flaky?key=picture&fail=1&pic=a1003.png";
		String plain = base + "/img/a1002.png_128x128.jpg";
		final ImageView first = new ImageView(app);
		final ImageView second = new ImageView(app);
		// While paused, setImageDrawable returns false and puts the progress drawable in the view
		// without loading.
		binder.pauseDownload();
		assertFalse(binder.setImageDrawable(flaky, first));
		assertSame(progress, first.getDrawable());
		assertFalse(binder.setImageDrawable(plain, second));
		binder.resumeDownload();
		AppTestSupport.waitUntil(() -> bound.size() == 2);
		assertEquals(plain, bound.get(0));
		assertEquals(flaky, bound.get(1));
		DrawableProxy shown = (DrawableProxy) first.getDrawable();
		// The shown picture is a DrawableProxy whose intrinsic width is expected to be 64.
		assertEquals(64, shown.getIntrinsicWidth());
		// bound again with the same url: nothing to do
		assertTrue(binder.setImageDrawable(flaky, first));

		// giving the pictures back lets the pool drop them
		binder.flushImg2Cache();
		assertNull(shown.getRealDrawable());
		ImagePool.instance().clearCache(0);
		assertNull(ImagePool.instance().getDrawable(plain));
		binder.recycle();
		assertNull(first.getDrawable());
		binder.destroy();
	}

	@Test
	public void backgroundAndSelfDrawnViewsKeepTheirPictureAndARebindRestoresTheScale() throws Exception {
		ImagePoolBinder binder = new ImagePoolBinder("views", app, 3, 0);
		final List<String> bound = new ArrayList<String>();
		binder.setImageBinderListener(new ImageBinder.ImageBinderListener() {
			// Returning !background makes the listener claim image-view binds while the binder
			// sets backgrounds itself.
			public boolean onImageBind(String url, boolean background, Drawable drawable, View view) {
				bound.add(url);
				// image views are drawn by the listener itself
				return !background;
			}

			public boolean onProgressBind(String url, Drawable drawable, View view) {
				return false;
			}
		});
		String forBackground = base + "/img/a1005.png_128x128.jpg";
		String forImage = base + "/img/a1006.png_128x128.jpg";
		View back = new View(app);
		ImageView drawn = new ImageView(app);
		binder.setBackgroundDrawable(forBackground, back);
		binder.setImageDrawable(forImage, drawn);
		AppTestSupport.waitUntil(() -> bound.size() == 2);
		// The background proxy must not be recycled and must carry the 64-wide picture.
		assertFalse(((DrawableProxy) back.getBackground()).isRecycled());
		assertEquals(64, back.getBackground().getIntrinsicWidth());
		// the picture the listener drew counts as bound
		assertTrue(binder.setImageDrawable(forImage, drawn));

		// a view waiting behind the progress picture gets its own scale back with a picture in memory
		final Drawable progress = new ColorDrawable(0xFF90CAF9);
		binder.showProgress(true);
		binder.setProgressImageMaker(new ImageBinder.ProgressImageMaker() {
			public Drawable getProgressImage(int percent) {
				return progress;
			}
		});
		ImageView waiting = new ImageView(app);
		// FIT_XY is set first so its return can be seen. While paused, the binder switches the
		// view to CENTER for the progress picture; binding a url already in memory returns true
		// and restores FIT_XY.
		waiting.setScaleType(ImageView.ScaleType.FIT_XY);
		binder.pauseDownload();
		assertFalse(binder.setImageDrawable(base + "/img/a1007.png_128x128.jpg", waiting));
		assertEquals(ImageView.ScaleType.CENTER, waiting.getScaleType());
		assertTrue(binder.setImageDrawable(forBackground, waiting));
		assertEquals(ImageView.ScaleType.FIT_XY, waiting.getScaleType());
		binder.destroy();
	}

	@Test
	public void registeredHelperDecodesWhatItSupportsElseTheDefaultDecodes() throws Exception {
		BitmapHelperFactory.registerHelper(textPictures("TXT"));
		// The registered helper claims "TXT data" and yields the 7-wide bitmap. Real PNG bytes
		// fetched from the backend are not claimed, so the default decoder gives a 64-wide bitmap.
		assertEquals(7, BitmapHelperFactory.Bytes2Bimap("TXT data".getBytes(), "k").getWidth());
		byte[] png = new android.taobao.apirequest.ApiConnector(base + "/img/a1001.png", null).syncConnect().bytedata;
		assertFalse(BitmapHelperFactory.isSupport(png, "k"));
		assertEquals(64, BitmapHelperFactory.Bytes2Bimap(png, "k").getWidth());
	}

	@Test
	public void sdkEntrySetsUpRequestsThePoolAndTheHelpers() throws Exception {
		File dump = new File(app.getCacheDir(), "dump");
		ArrayList helpers = new ArrayList();
		helpers.add(textPictures("SDK"));
		// The url must carry app_key, a ttid made of the plugin name and version joined by an
		// underscore, a numeric t, and a sign of 32 lowercase hex digits.
		assertTrue(SdkEntry.init(app, "key1", "secret1", "plugin", "1.0", dump.getPath(), null, null, helpers));
		String url = new android.taobao.tutil.TaoApiRequest().generalRequestUrl(base + "/mtop");
		assertTrue(url, url.matches(".*\\?app_key=key1&ttid=plugin_1.0&t=\\d+&sign=[0-9a-f]{32}"));
		assertTrue(BitmapHelperFactory.isSupport("SDK data".getBytes(), "k"));

		// Once the view holds a DrawableProxy, the dump folder given to SdkEntry.init must hold
		// exactly one file.
		ImagePoolBinder binder = new ImagePoolBinder("kept", app, 1, 1);
		final ImageView view = new ImageView(app);
		binder.setImageDrawable(base + "/img/a1004.png_128x128.jpg", view);
		AppTestSupport.waitUntil(() -> view.getDrawable() instanceof DrawableProxy);
		assertEquals(1, dump.list().length);
		binder.destroy();
	}
}
