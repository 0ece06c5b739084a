package com.wm.app.prt;

import java.util.Properties;

/**
 * Holds settings read from the server configuration.
 */
public final class PRTProperties {

	/**
	 * Not read by init, so it keeps this value unless changed elsewhere.
	 */
	public static long statusSyncRetries = 300;

	public static boolean invokeRefProcess = false;

	/**
	 * Should the instances be checked for duplicate event or no
	 */
	public static boolean checkDuplicates = false;

	/**
	 * Guarded by threadPoolMonitor together with timerThreadPool.
	 */
	private static int timerThreadsUsed = 0;

	/**
	 * Zero until init reads a numeric maxTimerThreads, and zero means no timer thread is ever
	 * reported available.
	 */
	private static int timerThreadPool = 0;

	private static final Object threadPoolMonitor = new Object();

	private static boolean saveBoundaryTimerPipe = false;


	/**
	 * Do we have a timer thread available?
	 *
	 * @return is one available
	 */
	public static boolean isTimerThreadAvail() {

		// The answer may be stale once the lock is released, because a caller could see true while
		// another thread takes the last slot before it increments.
		boolean timerThreadAvail = false;

		synchronized (threadPoolMonitor) {

			if (timerThreadsUsed < timerThreadPool) {
				timerThreadAvail = true;
			}
		}

		return timerThreadAvail;
	}


	/**
	 * Increment the number of timer threads in use
	 */
	public static void incrementTimerThreadPool() {

		synchronized (threadPoolMonitor) {
			// Not bounded by timerThreadPool, so callers should check isTimerThreadAvail first.
			timerThreadsUsed++;
		}
	}


	/**
	 * Decrement the number of timer threads in use
	 */
	public static void decrementTimerThreadPool() {

		synchronized (threadPoolMonitor) {
			// Not bounded at zero, so each decrement must match an earlier increment.
			timerThreadsUsed--;
		}
	}


	/**
	 * Is boundary timer pipeline being saved?
	 */
	public static boolean isSaveBoundaryTimerPipe() {

		return saveBoundaryTimerPipe;
	}


	private PRTProperties() {
	}


	/**
	 * Initialize from server configuration data.
	 *
	 * @param properties
	 *            the server properties
	 */
	public static void init(Properties properties) {


		String value = properties.getProperty("watt.prt.checkDuplicates");

		// A missing value or anything but "true" in any case clears the flag, so a second init can
		// turn it off.
		if ("true".equalsIgnoreCase(value)) {
			checkDuplicates = true;
		} else {
			checkDuplicates = false;
		}


		String timerThreads = properties.getProperty("watt.prt.maxTimerThreads", PRTConstants.DFLT_MAX_TIMER_THREADS);

		try {
			// A negative number is accepted and makes isTimerThreadAvail always false.
			timerThreadPool = Integer.parseInt(timerThreads);
		} catch (NumberFormatException ex) {
			// keep the previous pool size when the value is not a number
		}


		// Set whether boundary timer pipe is saved
		value = properties.getProperty("watt.prt.saveBoundaryTimerPipe");

		if ("true".equalsIgnoreCase(value)) {
			saveBoundaryTimerPipe = true;
		} else {
			saveBoundaryTimerPipe = false;
		}
	}
}
