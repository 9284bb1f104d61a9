/*
 * Replaces the WebView's JavaScript alert and confirm popups with native dialogs and reports the
 * user's choice back through the pending JsResult.
 */
package com.taobao.tao.nativeWebView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.taobao.util.TaoLog;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class SmpWebChromeClient extends WebChromeClient {

	private Context context;
	/**
	 * Holds the most recent pending result; the dialog listeners act on this field rather than the
	 * parameter, so they resolve whichever result was stored last.
	 */
	private JsResult result;

	public SmpWebChromeClient(Context context) {
		this.context = context;
	}

	@Override
	public boolean onJsAlert(WebView view, final String url,
			final String message, final JsResult result) {
		this.result = result;
		new AlertDialog.Builder(context).setTitle("提示").setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SmpWebChromeClient.this.result.confirm();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						TaoLog.Logd("Taobao", "Alert cancel");
						// Dismissing an alert with back still confirms it, so the page script
						// resumes.
						SmpWebChromeClient.this.result.confirm();
					}
				}).show();
		// Returning true tells WebView the client is showing the dialog and will resolve the
		// result itself.
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String msg,
			final JsResult result) {
		this.result = result;
		new AlertDialog.Builder(context).setTitle("提示").setMessage(msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SmpWebChromeClient.this.result.confirm();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SmpWebChromeClient.this.result.cancel();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing without a button cancels, so the page's confirm() returns
						// false, as with the negative button.
						SmpWebChromeClient.this.result.cancel();
					}
				}).show();
		return true;
	}

}
