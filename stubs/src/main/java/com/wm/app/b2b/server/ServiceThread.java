// Stand-in of the host application server: a service invocation to run on a server thread; it can
// be waited on for the output.
package com.wm.app.b2b.server;

import java.util.concurrent.CountDownLatch;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

public class ServiceThread implements Runnable {

	private final NSName service;
	private final IData pipeline;
	private final InvokeState state;
	private final CountDownLatch done = new CountDownLatch(1);
	private volatile IData output;
	private volatile Throwable failure;

	/** Runs the service with the invoke state of the creating thread, under the given session. */
	public ServiceThread(NSName service, Session session, IData pipeline) {
		this.service = service;
		this.pipeline = pipeline;
		InvokeState caller = InvokeState.getCurrentState();
		state = caller == null ? new InvokeState() : caller.copy();
		if (session != null) {
			state.setSession(session);
			state.setUser(session.getUser());
		}
	}

	public void run() {
		InvokeState before = InvokeState.getCurrentState();
		InvokeState.setCurrentState(state);
		try {
			output = Service.invoke(service, pipeline);
		} catch (Throwable t) {
			failure = t;
			System.err.println("Service " + service + " failed on " + Thread.currentThread().getName() + ":");
			t.printStackTrace();
		} finally {
			InvokeState.setCurrentState(before);
			done.countDown();
		}
	}

	/** Waits for the end of the invocation and returns its output, or throws its failure. */
	public IData getIData() throws ServiceException {
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ServiceException(e);
		}
		if (failure instanceof ServiceException)
			throw (ServiceException) failure;
		if (failure != null)
			throw new ServiceException(failure);
		return output;
	}

	public String toString() {
		return "ServiceThread[" + service + "]";
	}
}
