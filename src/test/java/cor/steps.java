package cor;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.wm.app.prt.TestHost.pipe;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/** Step services of the cor.flow test model, keyed by the "key" of the start document. */
public class steps {

	/** The instance id (without iteration) of each key, set by S1. */
	public static final Map<String, String> pids = new ConcurrentHashMap<>();
	/** The steps run per instance id, in order. */
	public static final Map<String, List<String>> trace = new ConcurrentHashMap<>();
	/**
	 * One latch per key, created by whichever of hold or release runs first, so a release that
	 * comes before the hold still lets it through. Latches are never removed.
	 */
	private static final Map<String, CountDownLatch> holds = new ConcurrentHashMap<>();

	/** S1: maps the key to its instance, logs an activity message and a custom id, as a model's step would. */
	public static void begin(IData pipe) throws Exception {
		// A pipeline without a Start document gives the key "?". A Start without "key" gives null,
		// which the ConcurrentHashMaps below reject with a NullPointerException.
		String key = key(pipe);
		IData pd = IDataUtil.getIData(pipe.getCursor(), "ProcessData");
		String pid = IDataUtil.getString(pd.getCursor(), "ProcessInstanceID");
		// Ties the key, as correlation id, to this instance id.
		Service.doInvoke("pub.prt.correlate", "establishCorrelation",
				pipe("ProcessCorrelationID", key, "ProcessInstanceID", pid));
		Service.doInvoke("pub.prt.log", "logActivityMessages",
				pipe("EntryType", "warning", "BriefMessage", "begin " + key, "FullMessage", "full " + key, "ProcessData", pd));
		Service.doInvoke("pub.prt.log", "logCustomId", pipe("ProcessInstanceID", pid, "customID", "cust-" + key));
		// Put only after the three invocations return, so a key in pids means they all ran without
		// an exception.
		pids.put(key, pid);
		record(pd);
	}

	/** S2: when the start document says hold=true, waits until {@link #release} (at most 30 s). */
	public static void hold(IData pipe) throws InterruptedException {
		String key = key(pipe);
		IData start = IDataUtil.getIData(pipe.getCursor(), "Start");
		record(IDataUtil.getIData(pipe.getCursor(), "ProcessData"));
		// Only the exact string "true" holds. The result of await is ignored, so after 30 s the
		// step goes on unreleased.
		if ("true".equals(IDataUtil.getString(start.getCursor(), "hold")))
			holds.computeIfAbsent(key, k -> new CountDownLatch(1)).await(30, TimeUnit.SECONDS);
	}

	/**
	 * Opens the hold of the key. Called before the hold, it leaves an opened latch, and the later
	 * hold returns at once.
	 */
	public static void release(String key) {
		holds.computeIfAbsent(key, k -> new CountDownLatch(1)).countDown();
	}

	/** A service outside any process that logs an activity message (its pipeline passed on). */
	public static void note(IData pipe) throws Exception {
		Service.doInvoke("pub.prt.log", "logActivityMessages", pipe);
	}

	public static void mark(IData pipe) {
		record(IDataUtil.getIData(pipe.getCursor(), "ProcessData"));
	}

	/**
	 * ProcessData must be present; a missing one throws a NullPointerException. The trace is keyed
	 * by instance id, not by key.
	 */
	private static void record(IData pd) {
		IDataCursor c = pd.getCursor();
		trace.computeIfAbsent(IDataUtil.getString(c, "ProcessInstanceID"), k -> new CopyOnWriteArrayList<>()).add(IDataUtil.getString(c, "ProcessStepID"));
	}

	private static String key(IData pipe) {
		IData start = IDataUtil.getIData(pipe.getCursor(), "Start");
		return start == null ? "?" : IDataUtil.getString(start.getCursor(), "key");
	}
}
