/*
 * Message handler that keeps a failing callback from breaking its looper.
 */
package android.taobao.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler 的回调抛出的异常只记日志, 不让它打断所在线程的消息循环
 */
public class SafeHandler extends Handler {
	public SafeHandler(Looper looper, Handler.Callback callback) {
		super(looper, callback);
	}

	@Override
	public void dispatchMessage(Message msg) {
		try {
			// super.dispatchMessage runs posted Runnables, the Callback and handleMessage alike,
			// so all are covered; Errors still propagate, as only RuntimeException is caught.
			super.dispatchMessage(msg);
		} catch (RuntimeException e) {
			TaoLog.Loge("SafeHandler", "message " + msg.what + " failed: " + e);
		}
	}
}
