package com.wm.app.prt.timer;

import com.wm.app.b2b.server.Service;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.PRTProperties;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BoundaryTimerEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.timer.TimerThread;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A pending timeout of a process instance. The timer entries themselves are stored (database, or
 * memory for volatile tracking); the host's in-process timer thread is asked to wake at each
 * expiry, and on waking the due entries of this server are rebuilt as timeouts and popped. Popping
 * hands the timeout to wm.prt.dispatch:handleTimeout.
 */
public abstract class Timeout {

	// Small values, so that the autoboxed constants are the cached Integer objects that
	// TimerEntry and StorageJDBC compare with ==.
	public static final Integer PROCESS_TIMEOUT_TYPE = 1;
	public static final Integer JOIN_TIMEOUT_TYPE = 2;
	public static final Integer STEP_TIMEOUT_TYPE = 3;

	protected String processId;
	protected ModelIdentifier modelIdentifier;

	/**
	 * Entries popped at the last wake that were still stored then; an entry is popped once, even
	 * if its handling leaves it behind.
	 */
	private static Set<String> popped = new HashSet<String>();

	static {
		// Registered once, when the class is loaded. Every wake of the timer thread runs
		// popExpired.
		TimerThread.setExpiryHandler(new Runnable() {
			public void run() {
				popExpired();
			}
		});
	}

	protected Timeout(String processId, ModelIdentifier modelIdentifier) {
		this.processId = processId;
		this.modelIdentifier = modelIdentifier;
	}

	public String toString() {
		return "Timeout: PID=" + processId + ",MID="
			+ (modelIdentifier != null ? modelIdentifier.getModelId() + ",Version=" + modelIdentifier.getModelVersion() : null);
	}

	/**
	 * Fires the timeout.
	 */
	public abstract void pop();

	public String render() {
		return toString();
	}

	/**
	 * Asks the in-process timer to wake at expires.
	 */
	protected static void schedule(Date expires) {
		TimerThread timer = TimerThread.getInProcess();
		// Without an in-process timer the entry is only stored. It is popped at a later wake, if
		// there is one.
		if (timer != null && expires != null) {
			timer.schedule(expires);
		}
	}

	/**
	 * Runs wm.prt.dispatch:handleTimeout, on a server thread of its own while the timer thread
	 * pool (watt.prt.maxTimerThreads) has room, otherwise on this thread. A failure is logged
	 * (execution 122).
	 */
	protected static void invokeHandleTimeout(String pid, String stepId, BoundaryTimerEvent timerEvent,
			ModelIdentifier mid, String classification, IData pipe) {
		IData in = IDataFactory.create();
		IDataCursor cur = in.getCursor();
		IDataUtil.put(cur, "ProcessInstanceID", pid);
		IDataUtil.put(cur, "StepID", stepId);
		IDataUtil.put(cur, PRTConstants.KEY_TM_TIMEREVENT, timerEvent);
		IDataUtil.put(cur, "Pipeline", pipe);
		IDataUtil.put(cur, "ProcessModelID", mid.getModelId());
		IDataUtil.put(cur, "ProcessModelVersion", mid.getModelVersion());
		IDataUtil.put(cur, PRTConstants.KEY_TM_CLASSIFICATION, classification);
		cur.destroy();
		try {
			NSName svc = NSName.create(PRTConstants.SVC_HANDLE_TIMEOUT);
			if (PRTProperties.isTimerThreadAvail()) {
				Service.doThreadInvoke(svc, in);
			}
			else {
				// With the pool full, handling runs on the calling thread, and later timeouts of
				// this wake wait for it.
				Service.doInvoke(svc, in);
			}
		}
		catch (Exception e) {
			MessageLogger.exceptionExecutionStep(pid, stepId, null, PRTMessageConstants.TO_ERR_INVOKE, e, pid, stepId);
		}
	}

	/**
	 * The expiry handler: pops the due timeouts of this server (stored and in memory), each once,
	 * then asks to wake at the next expiry still ahead.
	 */
	static void popExpired() {
		long now = System.currentTimeMillis();
		List<TimerEntry> due = new ArrayList<TimerEntry>();
		Connection conn = null;
		ResultSet set = null;
		try {
			conn = StorageJDBC.connectToProcessEngine();
			if (conn != null) {
				set = StorageJDBC.getExpiredTimerEntries(conn, now);
				for (TimerEntry e = StorageJDBC.getNextEntry(set); e != null; e = StorageJDBC.getNextEntry(set)) {
					due.add(e);
				}
			}
		}
		catch (Exception e) {
			MessageLogger.exceptionGeneral(PRTMessageConstants.ST_DB_ERR, e);
		}
		finally {
			StorageJDBC.disposeProcessEngineConnection(conn, set);
		}
		due.addAll(StorageMemory.getExpiredTimerEntries(now));

		Set<String> keys = new HashSet<String>();
		List<Timeout> toPop = new ArrayList<Timeout>();
		// The lock keeps two concurrent wakes from popping the same entry. The pops themselves run
		// outside it.
		synchronized (Timeout.class) {
			for (TimerEntry e : due) {
				// The expiry is part of the key, so an entry stored again with a new expiry is
				// popped again.
				String key = e.getTimeoutType() + "|" + e.getProcessId() + "|" + e.getStepId() + "|"
					+ e.getStepIter() + "|" + e.getExpires().getTime();
				keys.add(key);
				// Entries without a model identifier are not popped, but their keys are kept like
				// the others.
				if (!popped.contains(key) && e.getModelIdentifier() != null) {
					try {
						Timeout t = forEntry(e);
						if (t != null) {
							toPop.add(t);
						}
					}
					catch (RuntimeException ex) {
						// the model of the entry is not deployed here (any more)
						MessageLogger.exceptionExecutionStep(e.getProcessId(), e.getStepId(), e.getStepIter(), PRTMessageConstants.TO_ERR_INVOKE, ex,
								e.getProcessId(), e.getStepId());
					}
				}
			}
			// Only keys still due at this wake are kept, so the set never grows past the current
			// due entries.
			popped = keys;
		}
		for (Timeout t : toPop) {
			try {
				t.pop();
			}
			catch (RuntimeException ex) {
				MessageLogger.exceptionExecutionStep(t.processId, null, null, PRTMessageConstants.TO_ERR_INVOKE, ex, t.processId, null);
			}
		}
		Date next = Storage.getNextExpiry(now + 1);
		// Only an expiry still ahead is scheduled. Entries that stay due are picked up at a later
		// wake.
		if (next != null && next.getTime() > now) {
			schedule(next);
		}
	}

	private static Timeout forEntry(TimerEntry e) {
		// A null or unknown type yields no timeout, and the entry is not popped.
		int type = e.getTimeoutType() == null ? 0 : e.getTimeoutType().intValue();
		if (type == STEP_TIMEOUT_TYPE.intValue()) {
			// a boundary timer's entry names the timer event; a step's own timeout names the step
			PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(e.getModelIdentifier());
			// When the fragment is not found, the entry is treated as a boundary timer's.
			if (frag != null && !(frag.getStep(e.getStepId()) instanceof BoundaryTimerEvent)) {
				return new StepTimeout(e.getProcessId(), e.getModelIdentifier(), e.getStepId(), null, e.getExpires(),
						e.getPipe());
			}
			return new StepTimeout(e);
		}
		if (type == JOIN_TIMEOUT_TYPE.intValue()) {
			return new JoinTimeout(e.getProcessId(), e.getModelIdentifier(), e.getStepId(), e.getStepIter(),
					e.getExpires());
		}
		if (type == PROCESS_TIMEOUT_TYPE.intValue()) {
			return new ProcessTimeout(e.getProcessId(), e.getModelIdentifier(), e.getExpires());
		}
		return null;
	}
}
