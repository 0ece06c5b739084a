// Stand-in of the host application server: the in-process timer thread that wakes for timeouts.
package com.wm.util.timer;

import java.util.Date;
import java.util.Properties;
import java.util.TreeSet;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;

/**
 * Holds the wake-up times asked for with schedule(Date). At each due time it runs the expiry
 * handler once (on its own daemon thread, under the timer's system session); the handler pops
 * the due timeouts and schedules the next expiry.
 */
public class TimerThread {

	private static final User USER = new User("Timer");
	private static Session session;
	private static TimerThread inProcess;
	private static volatile Runnable expiryHandler;

	private final TreeSet<Date> wakeTimes = new TreeSet<>();
	private Thread thread;
	private boolean running;
	private long fired;
	private Date lastFired;

	private TimerThread() {
	}

	public static synchronized void initialiseInProcess(Properties prtProps) {
		if (inProcess == null)
			inProcess = new TimerThread();
		inProcess.start();
	}

	/** The in-process timer, or null before initialiseInProcess. */
	public static synchronized TimerThread getInProcess() {
		return inProcess;
	}

	/** Sets what runs when a scheduled time is reached. */
	public static void setExpiryHandler(Runnable handler) {
		expiryHandler = handler;
	}

	public static User getUser() {
		return USER;
	}

	public static synchronized Session getSession() {
		if (session == null)
			session = new Session(USER);
		return session;
	}

	/** Wakes the timer at when (at once if it is past). */
	public synchronized void schedule(Date when) {
		if (when == null)
			return;
		wakeTimes.add(new Date(when.getTime()));
		notifyAll();
	}

	private synchronized void start() {
		if (running)
			return;
		running = true;
		thread = new Thread(this::loop, "PRT TimerThread");
		thread.setDaemon(true);
		thread.start();
	}

	/** Stops the thread; times already scheduled stay pending. */
	public void shutdown() {
		Thread t;
		synchronized (this) {
			running = false;
			t = thread;
			thread = null;
			notifyAll();
		}
		if (t != null && t != Thread.currentThread()) {
			t.interrupt();
			try {
				t.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** A fresh thread; pending times are kept. */
	public void restart() {
		shutdown();
		start();
	}

	public synchronized String getTimerStatus() {
		StringBuilder sb = new StringBuilder();
		sb.append("Timer thread ").append(running ? "running" : "stopped");
		sb.append("; fired ").append(fired).append(" time(s)");
		if (lastFired != null)
			sb.append(", last at ").append(lastFired);
		sb.append("; pending wake-ups: ").append(wakeTimes.size());
		for (Date d : wakeTimes)
			sb.append("\n  ").append(d);
		if (expiryHandler == null)
			sb.append("\nNo expiry handler is set.");
		return sb.toString();
	}

	private void loop() {
		InvokeState state = new InvokeState();
		state.setUser(USER);
		state.setSession(getSession());
		InvokeState.setCurrentState(state);
		while (true) {
			synchronized (this) {
				if (!running || thread != Thread.currentThread())
					return;
				long now = System.currentTimeMillis();
				if (wakeTimes.isEmpty() || wakeTimes.first().getTime() > now) {
					try {
						wait(wakeTimes.isEmpty() ? 0 : wakeTimes.first().getTime() - now);
					} catch (InterruptedException e) {
						if (!running)
							return;
					}
					continue;
				}
				while (!wakeTimes.isEmpty() && wakeTimes.first().getTime() <= now)
					wakeTimes.pollFirst();
				fired++;
				lastFired = new Date(now);
			}
			Runnable h = expiryHandler;
			if (h != null) {
				try {
					h.run();
				} catch (Throwable t) {
					System.err.println("Timer expiry handler failed: " + t);
					t.printStackTrace();
				}
			}
		}
	}
}
