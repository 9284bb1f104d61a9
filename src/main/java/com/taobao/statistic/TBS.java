/*
 * Records page lifecycle, control, search and exception events as trace lines, each passed through
 * TraceLogTranslator and written via TrackLog. For one class name, the Page methods are expected
 * in the order create, enter, leave, destroy. Static state links the calls: current and previous
 * page, the back flag, the last create and leave stamps, and per-class start times and traffic
 * totals. enter stores the start values that leave turns into a duration and a byte count, and
 * create and destroy pair up the same way. All of this state is guarded by the TBS class lock, and
 * uninit resets it.
 */
package com.taobao.statistic;

import android.os.Process;
import android.os.SystemClock;

import com.taobao.statistic.library.traffic.TrafficData;
import com.taobao.statistic.library.traffic.TrafficStatsReader;
import com.taobao.statistic.translate.TraceLogTranslator;

import java.util.HashMap;

/**
 * 用户行为埋点. 每个事件写成一条埋点日志:
 * 时间||序号||页面||事件ID||arg1||arg2||arg3||kvs, 由 TraceLogTranslator 解析后经 TrackLog 输出.
 */
public class TBS {
	public static final String TAG = "TBS";

	/**
	 * Incremented before use, so the first line carries 1; uninit does not reset it.
	 */
	private static int seq = 0;
	/**
	 * Page segment of the most recent enter, used for control, search and exception events; "-"
	 * before any enter and after uninit.
	 */
	private static String curPage = "-";
	/**
	 * Page last left; the next enter reports it as the previous page.
	 */
	private static String lastPage = "-";
	/**
	 * Set by goBack and consumed by the next enter, which marks its line GoBack and clears the
	 * flag.
	 */
	private static boolean backPressed = false;
	/**
	 * Elapsed-realtime stamps of the last create and the last leave, which create reports as gaps;
	 * 0 means none yet, so since() gives 0.
	 */
	private static long lastCreateTime = 0;
	private static long lastLeaveTime = 0;
	/**
	 * Per-class start values keyed by the full class name: create stamp for destroy's lifetime,
	 * enter stamp and traffic total for leave's duration and bytes.
	 */
	private static final HashMap<String, Long> createTimes = new HashMap<String, Long>();
	private static final HashMap<String, Long> enterTimes = new HashMap<String, Long>();
	private static final HashMap<String, Long> enterTraffic = new HashMap<String, Long>();

	/**
	 * Short form that fills the kvs field with "-".
	 */
	static void trace(String page, int eventId, Object arg1, Object arg2, Object arg3) {
		trace(page, eventId, arg1, arg2, arg3, "-");
	}

	/**
	 * Synchronized, so the sequence numbers and the output order always match. With seq at 4,
	 * trace("Page_Main", 2001, "-", "GoBack", "-") writes
	 * now||5||Page_Main||2001||-||GoBack||-||-; a null argument appears as "null" through string
	 * concatenation.
	 */
	static synchronized void trace(String page, int eventId, Object arg1, Object arg2, Object arg3,
			String kvs) {
		String line = System.currentTimeMillis() + "||" + (++seq) + "||" + page + "||" + eventId
				+ "||" + arg1 + "||" + arg2 + "||" + arg3 + "||" + kvs;
		TrackLog.d(TAG, TraceLogTranslator.translate(line));
	}

	static synchronized String currentPage() {
		return curPage;
	}

	/**
	 * 页面段写成 "Page_类名", 解析时取 "_" 之后的部分
	 */
	private static String page(String className) {
		// Keeps only the text after the last dot: "a.b.MainActivity" gives "Page_MainActivity",
		// and a name without a dot is kept whole because lastIndexOf returns -1.
		return "Page_" + className.substring(className.lastIndexOf('.') + 1);
	}

	private static long since(Long start, long now) {
		// Start 1000 and now 1500 give 500. A missing or zero start gives 0, so the first create
		// and a leave without enter report 0 instead of the raw clock value.
		return start == null || start == 0 ? 0 : now - start;
	}

	private static long traffic() {
		// Sent plus received bytes for this process's uid; leave subtracts the total captured at
		// enter.
		TrafficData data = TrafficStatsReader.getTrafficData(Process.myUid());
		return data.getSndBytes() + data.getRcvBytes();
	}

	/**
	 * Returns pages, flag, stamps and maps to their first state; seq keeps counting.
	 */
	public static synchronized void uninit() {
		createTimes.clear();
		enterTimes.clear();
		enterTraffic.clear();
		curPage = lastPage = "-";
		backPressed = false;
		lastCreateTime = lastLeaveTime = 0;
	}

	public static class Page {
		public static void create(String className, String pageName) {
			long now = SystemClock.elapsedRealtime();
			synchronized (TBS.class) {
				// Kept for destroy's lifetime figure; a second create of the same class overwrites
				// the first stamp.
				createTimes.put(className, now);
				// Event 2003 carries the time since the previous create and since the previous
				// leave, with pageName in kvs; afterwards this create becomes the previous one.
				trace(page(className), 2003, since(lastCreateTime, now), since(lastLeaveTime, now),
						"-", "pageName=" + pageName);
				lastCreateTime = now;
			}
		}

		public static void enter(String className) {
			synchronized (TBS.class) {
				curPage = page(className);
				enterTimes.put(className, SystemClock.elapsedRealtime());
				enterTraffic.put(className, traffic());
				// Event 2001 carries the page left before and "GoBack" when goBack was called
				// since the last enter.
				trace(curPage, 2001, lastPage, backPressed ? "GoBack" : "-", "-");
				// Cleared here so one goBack marks only one enter.
				backPressed = false;
			}
		}

		public static void leave(String className) {
			long now = SystemClock.elapsedRealtime();
			synchronized (TBS.class) {
				Long start = enterTraffic.get(className);
				// A total of 10000 at enter and 12500 now gives 2500 bytes; with no enter for this
				// class the count is 0.
				long bytes = start == null ? 0 : traffic() - start;
				// The enter entries stay until destroy, so a second leave without a new enter
				// measures from the same enter.
				trace(page(className), 2002, since(enterTimes.get(className), now), bytes, "-");
				// Reported as the previous page by the next enter.
				lastPage = page(className);
				lastLeaveTime = now;
			}
		}

		public static void destroy(String className) {
			long now = SystemClock.elapsedRealtime();
			synchronized (TBS.class) {
				// remove reads and drops the create stamp in one step, so a repeated destroy
				// reports 0 as the lifetime.
				trace(page(className), 2004, since(createTimes.remove(className), now), "-", "-");
				// Dropping the enter values makes a later leave of this class without a new enter
				// report 0 time and 0 bytes.
				enterTimes.remove(className);
				enterTraffic.remove(className);
			}
		}

		public static void goBack() {
			synchronized (TBS.class) {
				// Several calls before an enter still mark that enter only once.
				backPressed = true;
			}
		}

		public static void ctrlClicked(CT type, String name) {
			// CT.Button and "buy" give "Button-buy" on the current page, with 2101 for a click and
			// 2103 for a long click.
			trace(currentPage(), 2101, type + "-" + name, "-", "-");
		}

		public static void ctrlLongClicked(CT type, String name) {
			trace(currentPage(), 2103, type + "-" + name, "-", "-");
		}

		public static void itemSelected(CT type, String name, int index) {
			// Selection also passes the item index as arg3.
			trace(currentPage(), 2102, type + "-" + name, "-", index);
		}
	}

	public static class Network {
		public static void searchKeyword(String type, String keyword) {
			// Search type goes in arg1 and the keyword in arg2, as NetworkLogTranslator reads them
			// for 4001.
			trace(currentPage(), 4001, type, keyword, "-");
		}
	}
}
