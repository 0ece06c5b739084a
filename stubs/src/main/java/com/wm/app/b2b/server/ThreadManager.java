// Stand-in of the host application server: the pool of server threads. A target runs with a copy
// of the invoke state of the thread that handed it over.
package com.wm.app.b2b.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager {

	private static final AtomicInteger count = new AtomicInteger();
	/**
	 * Unbounded here; the server's own thread pool has a configured maximum.
	 */
	private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "ServerThread-" + count.incrementAndGet());
		t.setDaemon(true);
		return t;
	});

	private ThreadManager() {
	}

	/** Runs the target on a pool thread and returns at once. */
	public static void runTarget(Runnable target) {
		InvokeState caller = InvokeState.getCurrentState();
		InvokeState state = caller == null ? new InvokeState() : caller.copy();
		pool.execute(() -> {
			InvokeState.setCurrentState(state);
			try {
				target.run();
			} catch (RuntimeException | Error e) {
				System.err.println("Server thread target " + target + " failed:");
				e.printStackTrace();
			} finally {
				InvokeState.setCurrentState(null);
			}
		});
	}
}
