/*
 * Chooses a title and body string pair from the button id in the launching Intent, records which
 * page was opened with TBS, and shows both strings. A missing extra falls back to the summary
 * button. An unknown id keeps the summary strings and logs no click.
 */
package com.taobao.mobile.taoaddictive.activity;

import android.widget.TextView;

import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.activity.abs.BaseActivity;
import com.taobao.statistic.CT;
import com.taobao.statistic.TBS;

/**
 * <pre>
 * 文字内容展示
 * 传入文字资源的资源ID ，显示指定要展示的内容信息，数据是通过传入的资源ID button.getId()来进行分析的区分，
 * 如果不存在相关的ID，就显示默认内容；
 * 
 * 需要数据内容：	Title label
 * 				content text
 * KEY:			sp_show_text_res_id , 接收的内容为触发视图的 ID
 * 
 *  </pre>
 * 
 */
public class TextShowActivity extends BaseActivity {

	private TextView titleText;// title label
	private TextView contentText;// content text

	@Override
	protected String getClassName() {
		return this.getClass().getName();
	}

	@Override
	protected String getPageName() {
		return "show_text_content_page";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_show_text_content;
	}

	@Override
	protected void initViews() {
		titleText = (TextView) this.findViewById(R.id.title_textview_on_top);
		contentText = (TextView) this.findViewById(R.id.text_content_textview);
	}

	@Override
	protected void initData() {
		// Without the extra, the id defaults to the summary button, so the summary branch runs.
		int btnResId = getIntent().getIntExtra("sp_show_text_res_id", R.id.about_summary_button);

		// Preset to the summary pair so that the default branch still has strings to show.
		int strTitleResId = R.string.label_summary;
		int strContentResId = R.string.text_content_summary;

		switch (btnResId) {
		case R.id.about_summary_button:
			strTitleResId = R.string.label_summary;
			strContentResId = R.string.text_content_summary;
			TBS.Page.ctrlClicked(CT.Text, "about_summary");
			break;
		case R.id.about_tips_button:
			strTitleResId = R.string.label_use_tips;
			strContentResId = R.string.text_content_use_tips;
			TBS.Page.ctrlClicked(CT.Text, "about_tips");
			break;
		case R.id.about_copyright_button:
			strTitleResId = R.string.label_copyright;
			strContentResId = R.string.text_content_copyright;
			TBS.Page.ctrlClicked(CT.Text, "about_copyright");
			break;
		// An unknown id records no TBS click and leaves the summary pair in place.
		default:
			break;
		}

		// setText(int) resolves the string resource ids chosen above.
		titleText.setText(strTitleResId);
		contentText.setText(strContentResId);
	}
}
