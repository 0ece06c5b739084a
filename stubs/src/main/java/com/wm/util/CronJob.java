// Stand-in of the host application server: a named task run after a delay and then every interval.
package com.wm.util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CronJob {

	private final String name;
	private final Runnable task;
	private final long startDelayMs;
	private final long intervalMs;
	private final ScheduledExecutorService cron;
	private final boolean repeat;
	private ScheduledFuture<?> future;

	/** An interval of 0 or less (or repeat false) runs the task once. */
	public CronJob(String name, Runnable task, long startDelayMs, long intervalMs, ScheduledExecutorService cron, boolean repeat) {
		this.name = name;
		this.task = task;
		this.startDelayMs = Math.max(0, startDelayMs);
		this.intervalMs = intervalMs;
		this.cron = cron;
		this.repeat = repeat;
	}

	public String getName() {
		return name;
	}

	/** Starts the schedule; a failing run is reported and the schedule goes on. */
	public synchronized void start() {
		if (future != null)
			return;
		Runnable guarded = () -> {
			try {
				task.run();
			} catch (Throwable t) {
				System.err.println("Scheduled task " + name + " failed: " + t);
				t.printStackTrace();
			}
		};
		if (repeat && intervalMs > 0)
			future = cron.scheduleWithFixedDelay(guarded, startDelayMs, intervalMs, TimeUnit.MILLISECONDS);
		else
			future = cron.schedule(guarded, startDelayMs, TimeUnit.MILLISECONDS);
	}

	/** Stops further runs; a run in progress finishes. */
	public synchronized void cancel() {
		if (future != null) {
			future.cancel(false);
			future = null;
		}
	}
}
