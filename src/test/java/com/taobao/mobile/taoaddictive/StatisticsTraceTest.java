/*
 * Checks that opening the feedback screen, clicking its confirm button and closing it leave
 * readable trace lines in the log under TBS.TAG. The activity is taken through create, click,
 * pause, stop and destroy before the log is read. Each expected event is then matched as a
 * substring of some logged message, because intervals, times and sources vary from run to run.
 */
package com.taobao.mobile.taoaddictive;

import static org.junit.Assert.assertTrue;

import com.taobao.mobile.taoaddictive.activity.FeedbackActivity;
import com.taobao.statistic.TBS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTraceTest {

	@Test
	public void pageEventsComeOutAsTranslatedTraceLines() {
		ActivityController<FeedbackActivity> c = Robolectric.buildActivity(FeedbackActivity.class).setup();
		c.get().findViewById(R.id.confirm_button).performClick();
		// The PAGE_LEAVE and PAGE_DESTORY lines asserted below come from these steps, so they must
		// run before the log is collected.
		c.pause().stop().destroy();

		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TBS.TAG)) {
			lines.add(item.msg);
		}
		assertTrue(lines.toString(), contains(lines, "(PAGE_CREATE){Page:FeedbackActivity,CreateInterval:"));
		assertTrue(lines.toString(), contains(lines, ",Kvs:pageName=feedback_page}"));
		assertTrue(lines.toString(), contains(lines, "(PAGE_ENTER){Page:FeedbackActivity,From:"));
		assertTrue(lines.toString(), contains(lines, "(PAGE_CTL_CLICKED){Page:FeedbackActivity,ControlName:submit_feedback,Kvs:-}"));
		assertTrue(lines.toString(), contains(lines, "(PAGE_LEAVE){Page:FeedbackActivity,Resident:"));
		assertTrue(lines.toString(), contains(lines, "(PAGE_DESTORY){Page:FeedbackActivity,Resident:"));
	}

	/**
	 * True when any line holds part as a substring, and false for an empty list.
	 */
	private static boolean contains(List<String> lines, String part) {
		for (String l : lines) {
			if (l.contains(part)) {
				return true;
			}
		}
		return false;
	}
}
