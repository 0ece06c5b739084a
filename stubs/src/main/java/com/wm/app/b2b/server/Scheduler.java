// Stand-in of the host application server: the scheduler of repeating server tasks.
package com.wm.app.b2b.server;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import com.wm.util.CronJob;

public class Scheduler {

	private static ScheduledThreadPoolExecutor cron;

	/** The scheduler's executor (daemon threads); CronJobs run on it. */
	public static synchronized ScheduledExecutorService getCron() {
		if (cron == null) {
			cron = new ScheduledThreadPoolExecutor(2, r -> {
				Thread t = new Thread(r, "Scheduler");
				t.setDaemon(true);
				return t;
			});
			cron.setRemoveOnCancelPolicy(true);
		}
		return cron;
	}

	public static void scheduleTask(CronJob job) {
		job.start();
	}

	public static void cancelTask(CronJob job) {
		job.cancel();
	}
}
