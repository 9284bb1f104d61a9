/*
 * Shows the about screen and, once its data step runs, checks for a newer version in the
 * background. Each of the three text buttons opens TextShowActivity with its own view id as the
 * extra that picks the text, while the feedback button opens FeedbackActivity. The upgrade check
 * ends either in a dialog with the new version's changes or in a toast saying the app is current.
 */
package com.taobao.mobile.taoaddictive.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.activity.abs.BaseActivity;
import com.taobao.mobile.taoaddictive.entity.Upgrade;
import com.taobao.mobile.taoaddictive.util.Constants;
import com.taobao.mobile.taoaddictive.webrpc.ResponseStatus;
import com.taobao.mobile.taoaddictive.webrpc.UpgradeCheckConnHelper;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

/**
 * 关于: 简介, 使用帮助, 版权声明 (在 TextShowActivity 中展示), 意见反馈; 打开时检查更新
 */
public class AboutActivity extends BaseActivity {

	/**
	 * One listener serves all four buttons and branches on the clicked view's id, so a new text
	 * button only needs registering in initViews.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			if (v.getId() == R.id.about_feedback) {
				TBS.Page.ctrlClicked(CT.Button, "about_feedback");
				intent.setClass(AboutActivity.this, FeedbackActivity.class);
			} else {
				// 按钮 ID 决定展示的文字内容
				intent.putExtra(Constants.MAPPING_KEY_SHOW_TEXT_ACTION, v.getId());
				intent.setClass(AboutActivity.this, TextShowActivity.class);
			}
			startActivity(intent);
		}
	};

	@Override
	protected String getPageName() {
		return "about_page";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_about;
	}

	@Override
	protected void initViews() {
		findViewById(R.id.about_summary_button).setOnClickListener(clickListener);
		findViewById(R.id.about_tips_button).setOnClickListener(clickListener);
		findViewById(R.id.about_copyright_button).setOnClickListener(clickListener);
		findViewById(R.id.about_feedback).setOnClickListener(clickListener);
	}

	@Override
	protected void initData() {
		checkUpdate();
	}

	/**
	 * 有新版本时显示新版本的更新内容, 否则提示已是最新版本
	 */
	private void checkUpdate() {
		Toast.makeText(this, R.string.message_upgrade_checking, Toast.LENGTH_SHORT).show();
		new AsyncTask<Void, Void, ResponseStatus>() {
			// Kept as a field of the task so the background call and onPostExecute share one
			// helper; the upgrade details are read from the instance that ran checkUpdate.
			UpgradeCheckConnHelper helper = new UpgradeCheckConnHelper(getContext());

			@Override
			protected ResponseStatus doInBackground(Void... params) {
				return helper.checkUpdate();
			}

			@Override
			protected void onPostExecute(ResponseStatus status) {
				// Nothing is shown when the screen is closing, or when the check failed or
				// returned null; in that case the user sees only the earlier "checking" toast.
				if (isFinishing() || status == null || status.status != ResponseStatus.STATUS_CORRECT) {
					return;
				}
				Upgrade upgrade = helper.getUpgradeInfo();
				if (helper.hasNeedUpdate() && upgrade != null) {
					new AlertDialog.Builder(getContext())
							.setTitle(upgrade.getLatestVersion())
							.setMessage(upgrade.getChanges())
							.setPositiveButton(R.string.button_confirm, null)
							.show();
				} else {
					Toast.makeText(getContext(), R.string.message_upgrade_vaild, Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
}
