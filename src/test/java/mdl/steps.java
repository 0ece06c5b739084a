package mdl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.wm.app.prt.util.JMSUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/** Services of the JobModel test package. */
public class steps {

	/** Per "key" of a start document: the ProcessData (model, version, instance) of the step run it started. */
	public static final Map<String, IData> runs = new ConcurrentHashMap<>();
	/** The model control events sent to the servers' broadcast topic, each as { docType: event }. */
	public static final List<IData> control = new CopyOnWriteArrayList<>();

	/** The step of every test model: records which instance the start document started. */
	public static void record(IData pipe) {
		IDataCursor c = pipe.getCursor();
		IData processData = IDataUtil.getIData(c, "ProcessData");
		// Every field named mdl.docs:* counts as a start document. All of them map to the same
		// ProcessData, and a later key overwrites an earlier one.
		for (boolean more = c.first(); more; more = c.next())
			if (c.getKey().startsWith("mdl.docs:")) {
				IDataCursor d = ((IData) c.getValue()).getCursor();
				runs.put(IDataUtil.getString(d, "key"), processData);
				d.destroy();
			}
		c.destroy();
	}

	/** Subscriber of the model control events: keeps each one. */
	public static void watch(IData pipe) {
		// Keeps what JMSUtils.getPipe returns for each message, in arrival order.
		control.add(JMSUtils.getPipe(pipe));
	}
}
