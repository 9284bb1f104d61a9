/*
 * Collects free text and posts it to the feedback endpoint on a background task, with a modal
 * progress dialog while it runs. submit trims the input, refuses empty text, checks connectivity
 * first, and then hands the text to the task through execute. Success closes the screen with
 * ACTIVITY_RESULT_COMPLETE; failure keeps it open with the text intact.
 */
package com.taobao.mobile.taoaddictive.activity;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.activity.abs.BaseActivity;
import com.taobao.mobile.taoaddictive.entity.Feedback;
import com.taobao.mobile.taoaddictive.util.NetworkUtil;
import com.taobao.mobile.taoaddictive.webrpc.FeedbackConnHelper;
import com.taobao.mobile.taoaddictive.webrpc.ResponseStatus;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

/**
 * 意见反馈: 输入内容后提交到反馈接口, 成功后关闭页面
 */
public class FeedbackActivity extends BaseActivity {

	private EditText contentEdit;
	/**
	 * Set just before the task starts and dismissed in onPostExecute on success and failure alike.
	 */
	private ProgressDialog progressDlg;

	@Override
	protected String getPageName() {
		return "feedback_page";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_feedback;
	}

	@Override
	protected void initViews() {
		contentEdit = (EditText) findViewById(R.id.feedback_content);
		findViewById(R.id.confirm_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TBS.Page.ctrlClicked(CT.Button, "submit_feedback");
				submit();
			}
		});
	}

	@Override
	protected void initData() {
	}

	/**
	 * 空内容只提示, 不提交
	 */
	private void submit() {
		String content = contentEdit.getText().toString().trim();
		if (content.length() == 0) {
			Toast.makeText(this, R.string.message_feedback_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!NetworkUtil.checkNetworkAndToast(this)) {
			return;
		}
		progressDlg = ProgressDialog.show(this, null, getString(R.string.dialog_waiting_submit));
		new AsyncTask<String, Void, ResponseStatus>() {
			@Override
			protected ResponseStatus doInBackground(String... params) {
				// Runs off the UI thread; params[0] is the trimmed content passed to execute,
				// wrapped in Feedback and sent as bytes.
				return new FeedbackConnHelper(getContext()).postFeedback(
						new Feedback(params[0]).getBytes());
			}

			@Override
			protected void onPostExecute(ResponseStatus status) {
				progressDlg.dismiss();
				// A null status counts as failure; only STATUS_CORRECT closes the page.
				if (status != null && status.status == ResponseStatus.STATUS_CORRECT) {
					Toast.makeText(getContext(), R.string.message_feedback_success,
							Toast.LENGTH_SHORT).show();
					setResult(ACTIVITY_RESULT_COMPLETE);
					finish();
				} else {
					Toast.makeText(getContext(), R.string.message_feedback_failure,
							Toast.LENGTH_SHORT).show();
				}
			}
		}.execute(content);
	}
}
