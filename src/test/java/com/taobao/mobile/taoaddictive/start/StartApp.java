/*
 * Runs the app's startup under Robolectric in native graphics mode, so the real screen can be
 * drawn into a bitmap. Control passes from the welcome activity, which is polled until it has
 * started its next activity, to a main activity built from that same intent. The run then waits
 * for the latest dialog to close, walks the view tree to print what the user would read, and saves
 * a PNG of the decor view.
 */
package com.taobao.mobile.taoaddictive.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;

import com.taobao.mobile.taoaddictive.AppTestSupport;
import com.taobao.mobile.taoaddictive.activity.MainActivity;
import com.taobao.mobile.taoaddictive.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start, not a test: does the host's part for the app under Robolectric. It starts the
 * backend stand-in (stubs/backend) and the launcher (the location comes from -Daliloc.location), hands its intent to the main screen,
 * waits until the first search has ended, prints the texts the screen shows and writes
 * target/start.png. README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		BackendServer.start();
		final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		// A lambda can't assign a local variable, so the polled intent is kept in a one-slot array
		// for the next line to use.
		AppTestSupport.waitUntil(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().visible().get();
		// the first search shows the waiting dialog and closes it when its answer is in
		AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		View root = main.getWindow().getDecorView();
		System.out.println("=== main screen texts");
		printTexts(root);
		// The bitmap takes the decor view's laid-out size, and visible() above is what attaches
		// the window. A zero width or height would make createBitmap throw.
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		// The path is relative, so the file lands in target/ under the working directory, and that
		// folder must already exist for the stream to open.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("=== screenshot: target/start.png");
	}

	/**
	 * Walks depth-first in child order, printing each visible TextView's text, or its hint in
	 * parentheses when the text is empty. A view that is not VISIBLE cuts off its whole subtree,
	 * because the walk returns before reaching the children. A TextView with empty text and no
	 * hint prints nothing.
	 */
	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			CharSequence hint = ((TextView) v).getHint();
			if (text.length() > 0) {
				System.out.println(text);
			} else if (hint != null) {
				System.out.println("(" + hint + ")");
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
