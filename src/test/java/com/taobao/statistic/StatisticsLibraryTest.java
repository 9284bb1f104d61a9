/*
 * Checks the statistics library under Robolectric. It covers translating ||-separated trace
 * records into readable event lines, the event-id format switch, error and network events written
 * to the log under TBS.TAG, cutting names, checking responses, the key-value store,
 * activity-manager queries and reading traffic counts. The tests that read the log take its newest
 * message through lastTrace, and the @After hook clears the translator's static format flag so one
 * test's switch does not leak into the next.
 */
package com.taobao.statistic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Process;

import com.taobao.statistic.library.DepositoryStore;
import com.taobao.statistic.library.NameUtils;
import com.taobao.statistic.library.ResponseChecker;
import com.taobao.statistic.library.traffic.TrafficData;
import com.taobao.statistic.library.traffic.TrafficStatsReader;
import com.taobao.statistic.translate.TraceLogTranslator;
import com.taobao.statistic.util.ActivityUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StatisticsLibraryTest {
	/**
	 * Sets the private static field by reflection, since the test only ever turns the format on;
	 * null is a valid target because the field is static.
	 */
	@After
	public void plainFormat() throws Exception {
		Field f = TraceLogTranslator.class.getDeclaredField("eventIdFormatEnabled");
		f.setAccessible(true);
		f.setBoolean(null, false);
	}

	/**
	 * Gives the newest message under TBS.TAG, and throws IndexOutOfBoundsException when nothing
	 * has been logged yet.
	 */
	static String lastTrace() {
		java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(TBS.TAG);
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void translatesPageSpecialAndUnknownEvents() {
		// The fourth field is the event id, so 2001 gives PAGE_ENTER, and the page field loses its
		// Page_ prefix, turning Page_Main into Main.
		assertEquals("(PAGE_ENTER){Page:Main,From:Page_About,By:GoBack,Kvs:k=v}",
				TraceLogTranslator.translate("1||2||Page_Main||2001||Page_About||GoBack||-||k=v"));
		assertEquals("(PAGE_CONTENT_CHANGE){Page:Main,arg1:a,arg2:b,arg3:c,Kvs:-}",
				TraceLogTranslator.translate("1||2||Page_Main||20003||a||b||c||-"));
		// An id with no known name gives NoMatch and the generic arg1 to arg3 layout.
		assertEquals("(NoMatch){Page:Main,arg1:a,arg2:b,arg3:c,Kvs:-}",
				TraceLogTranslator.translate("1||2||Page_Main||2999||a||b||c||-"));
		assertNull(TraceLogTranslator.translate(""));
	}

	@Test
	public void shortLineUsesDashForMissingSections() {
		// Missing trailing fields show as a dash. Here only the value 5 follows the id, so it
		// becomes Resident:5ms and the traffic becomes NetworkTraffic:-B.
		assertEquals("(PAGE_LEAVE){Page:Main,Resident:5ms,NetworkTraffic:-B,Kvs:-}",
				TraceLogTranslator.translate("1||2||Page_Main||2002||5"));
		assertEquals("(NoMatch){Page:Main,arg1:-,arg2:-,arg3:-,Kvs:-}", TraceLogTranslator.translate("1||2||Page_Main"));
	}

	@Test
	public void eventIdFormatPutsTheIdFirst() {
		TraceLogTranslator.enableEventIdFormat();
		// With the format on, the numeric id comes before the name inside the parentheses, and
		// Button-ok gives the control name ok.
		assertEquals("(2101:PAGE_CTL_CLICKED){Page:Main,ControlName:ok,Kvs:-}",
				TraceLogTranslator.translate("1||2||Page_Main||2101||Button-ok||-||-||-"));
	}

	@Test
	public void caughtExceptionsAreCountedAsErrorEvents() {
		Exception e = new IllegalStateException("boom");
		// The same exception is reported twice, so the last line carries Count:2.
		YTS.onCaughException(e);
		YTS.onCaughException(e);
		String line = lastTrace();
		assertTrue(line, line.startsWith("(ERROR_ONCAUGHTEXCEPTION){Page:"));
		assertTrue(line, line.endsWith(",Exception:java.lang.IllegalStateException: boom,Count:2,Kvs:-}"));
	}

	@Test
	public void keywordSearchIsANetworkEvent() {
		TBS.Network.searchKeyword("City", "hang");
		assertTrue(lastTrace(), lastTrace().matches("\\(NETWORK_SEARCH_KEYWORD\\)\\{Page:.*,Type:City,Keyword:hang,Kvs:-\\}"));
	}

	@Test
	public void namesAreCutFromTheirMixedForms() {
		// Page_Main-extra gives Main, a name with no separator comes back whole, and null gives an
		// empty string.
		assertEquals("Main", NameUtils.extractPageName("Page_Main-extra"));
		assertEquals("NoSeparator", NameUtils.extractPageName("NoSeparator"));
		assertEquals("", NameUtils.extractPageName(null));
		// A control name keeps the part after the dash, but a name that starts with a dash is
		// returned unchanged.
		assertEquals("Search", NameUtils.extractControlName("Button-Search"));
		assertEquals("-lead", NameUtils.extractControlName("-lead"));
	}

	@Test
	public void responseSuccessIsTheFirstCodedEntry() {
		// Only the first entry of ret that contains :: decides the outcome. Here plain is passed
		// over, so SUCCESS::ok succeeds, while FAIL::x ahead of SUCCESS::y fails; text that is not
		// JSON also fails.
		assertTrue(ResponseChecker.isSuccess("{\"ret\":[\"plain\",\"SUCCESS::ok\"]}"));
		assertFalse(ResponseChecker.isSuccess("{\"ret\":[\"FAIL::x\",\"SUCCESS::y\"]}"));
		assertFalse(ResponseChecker.isSuccess("not json"));
	}

	@Test
	public void depositoryStoreKeepsValuesUntilReset() {
		DepositoryStore store = DepositoryStore.getInstance();
		// An unknown key reads as an empty string even before a context is set, and stored values
		// come back as strings, so 42 reads as "42".
		assertEquals("", store.getValue("k"));
		store.setContext(RuntimeEnvironment.getApplication());
		store.putValue("k", 42);
		assertEquals("42", store.getValue("k"));
		// After reset, getInstance hands out a different object.
		store.reset();
		assertTrue(store != DepositoryStore.getInstance());
	}

	@Test
	public void topActivityAndBackgroundComeFromTheActivityManager() {
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, "a.Top");
		// The activity manager's shadow supplies the task list and the process list that
		// ActivityUtils reads.
		shadowOf(am).setTasks(Collections.singletonList(task));
		assertEquals("a.Top", ActivityUtils.getTopActivity(app).getClassName());

		ActivityManager.RunningAppProcessInfo mine = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), 1, null);
		mine.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(am).setProcesses(Arrays.asList(mine));
		assertFalse(ActivityUtils.isAppInBackground(app));
		// Only the importance changes between the two checks, turning this package's process from
		// foreground to background.
		mine.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		assertTrue(ActivityUtils.isAppInBackground(app));
	}

	@Test
	public void unsupportedTrafficCountsReadAsZero() {
		// Under Robolectric these counters come back as zero sent and zero received bytes for this
		// uid.
		TrafficData data = TrafficStatsReader.getTrafficData(Process.myUid());
		assertEquals(0, data.getSndBytes());
		assertEquals(0, data.getRcvBytes());
	}
}
