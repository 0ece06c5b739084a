package run;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/** Step services of the run.* test models (test data). */
public class steps {

	/** The steps run for each start document, by its "key": "S1", "S2", ... */
	public static final Map<String, List<String>> trace = new ConcurrentHashMap<>();
	/** The trigger that delivered each step's invocation, by "key/step"; "-" for none. */
	public static final Map<String, String> triggers = new ConcurrentHashMap<>();
	/** The first instance that ran a step for each key. */
	public static final Map<String, String> pids = new ConcurrentHashMap<>();
	/**
	 * Tries are counted per key only, across all flaky steps of that key, and are never reset.
	 */
	private static final Map<String, Integer> tries = new ConcurrentHashMap<>();

	/** Records the step, its instance and its trigger under the key found in the pipeline. */
	public static void mark(IData pipe) {
		IDataCursor c = pipe.getCursor();
		IData pd = IDataUtil.getIData(c, "ProcessData");
		// With no ProcessData, sid is null and null is what gets traced.
		String sid = pd == null ? null : IDataUtil.getString(pd.getCursor(), "ProcessStepID");
		c.destroy();
		// A missing key becomes "null", so all unkeyed invocations share one entry.
		String key = String.valueOf(find(pipe, "key"));
		if (pd != null)
			pids.putIfAbsent(key, IDataUtil.getString(pd.getCursor(), "ProcessInstanceID"));
		// No invoke state or no trigger is recorded as "-".
		String trigger = InvokeState.getCurrentState() == null ? null : InvokeState.getCurrentState().getTriggerName();
		triggers.put(key + "/" + sid, trigger == null ? "-" : trigger);
		// The list is thread-safe because steps of one instance may run on several threads.
		trace.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(sid);
	}

	/** Marks the step, then fails. */
	public static void fail(IData pipe) {
		mark(pipe);
		throw new IllegalStateException("run.steps:fail");
	}

	/** Marks the step; fails on the first "failures" (a number) tries of it for the key. */
	public static void flaky(IData pipe) {
		mark(pipe);
		IDataCursor c = pipe.getCursor();
		// A missing or non-numeric failures field fails the step with a different exception.
		int failures = Integer.parseInt(IDataUtil.getString(c, "failures"));
		c.destroy();
		// With failures=1, the first try counts 1 and fails, the second counts 2 and passes. A
		// null key makes merge throw.
		if (tries.merge(find(pipe, "key"), 1, Integer::sum) <= failures)
			throw new IllegalStateException("run.steps:flaky");
	}

	/** Marks the step; fails when the pipeline or a document in it has fail=true. */
	public static void check(IData pipe) {
		mark(pipe);
		if ("true".equals(find(pipe, "fail")))
			throw new IllegalStateException("run.steps:check");
	}

	/** Sleeps "sleep" milliseconds, then marks the step. */
	public static void slow(IData pipe) throws InterruptedException {
		IDataCursor c = pipe.getCursor();
		long ms = Long.parseLong(IDataUtil.getString(c, "sleep"));
		c.destroy();
		// Marked after the sleep, so the trace shows the order in which slow steps finished.
		Thread.sleep(ms);
		mark(pipe);
	}

	/** Marks the step and counts it in "n". */
	public static void count(IData pipe) {
		mark(pipe);
		IDataCursor c = pipe.getCursor();
		String n = IDataUtil.getString(c, "n");
		// A missing n becomes "1", otherwise n+1. It is written back into the same pipeline.
		IDataUtil.put(c, "n", String.valueOf(n == null ? 1 : Integer.parseInt(n) + 1));
		c.destroy();
	}

	/** The field of the pipeline, or of the first document in it that has one. */
	static String find(IData pipe, String name) {
		IDataCursor c = pipe.getCursor();
		try {
			String v = IDataUtil.getString(c, name);
			while (v == null && c.next())
				if (c.getValue() instanceof IData)
					v = find((IData) c.getValue(), name);
			return v;
		} finally {
			c.destroy();
		}
	}
}
