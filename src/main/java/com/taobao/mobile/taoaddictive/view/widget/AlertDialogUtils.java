/*
 * Builds a titled confirmation dialog from string resources. The positive button runs the caller's
 * listener, and the negative button has no listener, so it only dismisses the dialog.
 */
package com.taobao.mobile.taoaddictive.view.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.taobao.mobile.taoaddictive.R;

public class AlertDialogUtils {
	/**
	 * 退出确认框: 确定执行 confirmListener, 取消只关闭对话框
	 */
	public static AlertDialog getExitConfirmDialog(Context context,
			DialogInterface.OnClickListener confirmListener) {
		// The dialog is created but not shown; the caller must call show() on it.
		return new AlertDialog.Builder(context)
				.setTitle(R.string.dialog_title_exit_confirm)
				.setPositiveButton(R.string.button_confirm, confirmListener)
				.setNegativeButton(R.string.button_cancel, null)
				.create();
	}
}
