/*
 * Runs tasks on a fixed-size thread pool whose waiting queue is ordered by priority.
 */
package android.taobao.threadpool2;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 一组任务共用的线程: 等待中的任务按 priority 从高到低执行, 同优先级先来先执行
 */
public class ThreadPage {
	private static final AtomicLong order = new AtomicLong();

	private final ThreadPoolExecutor executor;

	public ThreadPage(int threads) {
		// Core and maximum size are equal and the queue is unbounded, so extra tasks always wait
		// instead of adding threads; idle threads, core ones included, exit after 30 seconds.
		executor = new ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS,
				new PriorityBlockingQueue<Runnable>());
		executor.allowCoreThreadTimeOut(true);
	}

	public void execute(Runnable runnable, int priority) {
		executor.execute(new Task(runnable, priority));
	}

	private static class Task implements Runnable, Comparable<Task> {
		final Runnable runnable;
		final int priority;
		/**
		 * Taken from a counter shared by all pages when a task is wrapped, so it records
		 * submission order.
		 */
		final long seq = order.incrementAndGet();

		Task(Runnable runnable, int priority) {
			this.runnable = runnable;
			this.priority = priority;
		}

		public void run() {
			runnable.run();
		}

		public int compareTo(Task o) {
			// Higher priority sorts first, ties go by seq: waiting priorities 1, 5, 5 run as the
			// first 5, the second 5, then 1. A task that finds a free thread starts at once.
			return priority != o.priority ? o.priority - priority : Long.compare(seq, o.seq);
		}
	}
}
