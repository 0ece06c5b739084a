package ctl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/** Step services of the ctl.* test models; the steps run are recorded per start document key. */
public class steps {

	/** Step ids run per start document key, in order. */
	public static final Map<String, List<String>> trace = new ConcurrentHashMap<>();
	/** Instance id (without iteration) per start document key. */
	public static final Map<String, String> pids = new ConcurrentHashMap<>();
	/** Latches that hold step S1 of an instance until the test (or ctl.steps:release) opens them. */
	private static final Map<String, CountDownLatch> latches = new ConcurrentHashMap<>();

	/**
	 * Records the step only, with no hold or task.
	 */
	public static void mark(IData pipe) {
		record(pipe);
	}

	/** Records the step, queues a user task for the instance, and waits (up to 20 s) for release. */
	public static void hold(IData pipe) throws Exception {
		// Recorded before the task is queued, so a test sees the step and pid while the step still
		// waits.
		String key = record(pipe);
		IData pd = IDataUtil.getIData(pipe.getCursor(), "ProcessData");
		Service.doInvoke("wm.task.taskclient", "queueTask", IDataFactory.create(new Object[][] {
				{ "ProcessInstanceID", IDataUtil.getString(pd.getCursor(), "ProcessInstanceID") },
				{ "ProcessIteration", IDataUtil.getString(pd.getCursor(), "ProcessIteration") } }));
		// The await result is ignored; after 20 s the step goes on without a release.
		latch(key).await(20, TimeUnit.SECONDS);
	}

	/** Service: lets step S1 of the instance started with the given "key" go on. */
	public static void release(IData pipe) {
		// The latch is never reset, so each key is held only once; a release before the hold opens
		// it in advance.
		latch(IDataUtil.getString(pipe.getCursor(), "key")).countDown();
	}

	private static CountDownLatch latch(String key) {
		return latches.computeIfAbsent(key, k -> new CountDownLatch(1));
	}

	/**
	 * Needs both ProcessData and Start. Every step overwrites the key's pid with the same instance
	 * id.
	 */
	private static String record(IData pipe) {
		IDataCursor c = pipe.getCursor();
		IData pd = IDataUtil.getIData(c, "ProcessData");
		IData start = IDataUtil.getIData(c, "Start");
		c.destroy();
		String key = IDataUtil.getString(start.getCursor(), "key");
		pids.put(key, IDataUtil.getString(pd.getCursor(), "ProcessInstanceID"));
		trace.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(IDataUtil.getString(pd.getCursor(), "ProcessStepID"));
		return key;
	}
}
