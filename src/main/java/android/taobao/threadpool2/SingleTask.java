/*
 * Runs each task on a fresh thread of its own.
 */
package android.taobao.threadpool2;

/**
 * 在单独的线程里执行一个任务; priority 越大线程优先级越高 (1 为普通)
 */
public class SingleTask {
	private final Thread thread;

	public SingleTask(Runnable runnable, int priority) {
		thread = new Thread(runnable, "SingleTask");
		// Maps priority onto Java's 1..10 scale around 5: priority 1 gives 5, 3 gives 7, anything
		// above 6 is capped at 10.
		thread.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, Thread.NORM_PRIORITY + priority - 1)));
	}

	public void start() {
		thread.start();
	}
}
