package dbg;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/** Step services of the dbg.* test models, and the subscriber of the harness's completion events. */
public class steps {

	/** Steps run per start document key, each as "S2" or "S2=value of field x". */
	public static final Map<String, List<String>> trace = new ConcurrentHashMap<>();
	/** Completion events per process instance id: their status. */
	public static final Map<String, String> completed = new ConcurrentHashMap<>();

	/** Records the step (with the pipeline's "x", when set) under the key of the start document. */
	public static void mark(IData pipe) {
		IDataCursor c = pipe.getCursor();
		IData pd = IDataUtil.getIData(c, "ProcessData");
		IData start = IDataUtil.getIData(c, "Start");
		// "x" is read from the top level of the pipeline, not from Start.
		String x = IDataUtil.getString(c, "x");
		// "?" keeps a step recorded even without ProcessData or Start.
		String sid = pd == null ? "?" : IDataUtil.getString(pd.getCursor(), "ProcessStepID");
		String key = start == null ? "?" : IDataUtil.getString(start.getCursor(), "key");
		// Written before the cursor is destroyed, so the step hands "last" on in its pipeline.
		IDataUtil.put(c, "last", sid);
		c.destroy();
		// Step S2 with x "7" is recorded as "S2=7"; without x, as "S2".
		trace.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(x == null ? sid : sid + "=" + x);
	}

	/** Keeps the status of a wm.prt.debug:ProcessComplete event. */
	public static void complete(IData pipe) {
		IDataCursor c = pipe.getCursor();
		// The event sits under its full type name. A later event for the same instance overwrites
		// the status.
		IData evt = IDataUtil.getIData(c, "wm.prt.debug:ProcessComplete");
		c.destroy();
		IDataCursor e = evt.getCursor();
		completed.put(IDataUtil.getString(e, "ProcessInstanceID"), IDataUtil.getString(e, "Status"));
		e.destroy();
	}
}
