package integr;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

/** Services of the JobIntegr test package (models int.*). */
public class steps {

	/** What the JMS triggers received: "trigger text". */
	public static final List<String> received = new CopyOnWriteArrayList<>();
	/** The case requests (ProcessToCase documents) the engine queued. */
	public static final List<IData> caseRequests = new CopyOnWriteArrayList<>();
	/** Per instance id (without iteration): the input pipelines of its steps, by step id. */
	public static final Map<String, Map<String, IData>> ran = new ConcurrentHashMap<>();
	/** Instance id (without iteration) per key of the start document. */
	public static final Map<String, String> pids = new ConcurrentHashMap<>();
	/** The task engine's queue: per key of the start document, the CallbackData of its task. */
	public static final Map<String, IData> tasks = new ConcurrentHashMap<>();
	/** The documents handed to the unhandled-document service: "conversation internalId". */
	public static final List<String> unhandled = new CopyOnWriteArrayList<>();

	/**
	 * Reads one string field through a short-lived cursor that is destroyed before returning. A
	 * missing key gives null.
	 */
	private static String get(IData d, String key) {
		IDataCursor c = d.getCursor();
		String v = IDataUtil.getString(c, key);
		c.destroy();
		return v;
	}

	/**
	 * Same for a nested document. d must not be null, so a chain like the one in received throws
	 * NullPointerException at the first missing level.
	 */
	private static IData doc(IData d, String key) {
		IDataCursor c = d.getCursor();
		IData v = IDataUtil.getIData(c, key);
		c.destroy();
		return v;
	}

	/** JMS trigger service: records the trigger and body/data/text of the message. */
	public static void received(IData pipe) {
		// The text sits at JMSMessage/body/data. A message that lacks any of these levels fails
		// here instead of being recorded.
		IData data = doc(doc(doc(pipe, "JMSMessage"), "body"), "data");
		// Entry format is trigger name, a space, then the text. A missing text field is recorded
		// as "null".
		received.add(InvokeState.getCurrentState().getTriggerName() + " " + get(data, "text"));
	}

	/** Step service: records its input pipeline under the instance and step. */
	public static void note(IData pipe) {
		IData pd = doc(pipe, "ProcessData");
		String pid = get(pd, "ProcessInstanceID");
		String sid = get(pd, "ProcessStepID");
		// The stored pipeline is the pipeline object itself, not a copy. A second run of the same
		// step id replaces the first, so only the last run of each step is kept.
		ran.computeIfAbsent(pid, k -> new ConcurrentHashMap<>()).put(sid, pipe);
		// Only a step whose pipeline carries a Start document links its key to the instance.
		if (doc(pipe, "Start") != null)
			pids.put(get(doc(pipe, "Start"), "key"), pid);
	}

	/**
	 * The task engine's queue service (a PRETDE_ step): keeps the CallbackData the engine gets back
	 * in wm.prt.tde:tdeCallback, its private pipeline and the ids of the instance and step.
	 */
	public static void queueTask(IData pipe) {
		IData pd = doc(pipe, "ProcessData");
		IDataCursor c = pd.getCursor();
		IData cb = IDataFactory.create();
		IDataCursor cc = cb.getCursor();
		IDataUtil.put(cc, "_PRT_PRIVATE_PIPELINE_", IDataUtil.get(c, "_PRT_PRIVATE_PIPELINE_"));
		// String.valueOf makes a missing id the string "null" rather than an absent field. The
		// private pipeline is kept as whatever object it is, null included.
		for (String k : new String[] { "ProcessInstanceID", "ProcessModelID", "ProcessStepID", "ProcessIteration", "ProcessModelVersion" })
			IDataUtil.put(cc, k, String.valueOf(IDataUtil.get(c, k)));
		cc.destroy();
		c.destroy();
		// A pipeline without Start throws here, before note runs. A second task for the same key
		// replaces the first.
		tasks.put(get(doc(pipe, "Start"), "key"), cb);
		// Called last so that ran and pids also hold the queued step.
		note(pipe);
	}

	/** The payloads (as documents) of the case requests whose case data has claimKey key, in order. */
	public static List<IData> findCases(String key) throws Exception {
		List<IData> found = new java.util.ArrayList<>();
		for (IData req : caseRequests) {
			// Every stored payload is parsed again on each call.
			IData in = IDataFactory.create(new Object[][] { { "jsonString", get(req, "payload") } });
			IData p = doc(Service.doInvoke(NSName.create("pub.json:jsonStringToDocument"), in), "document");
			// Requests without a data document or with another claimKey are skipped. key must not
			// be null.
			if (doc(p, "data") != null && key.equals(get(doc(p, "data"), "claimKey")))
				found.add(p);
		}
		return found;
	}

	/**
	 * The case server answering: publishes wm.agileapps:CaseToProcess for the
	 * last case request with claimKey key, its payload the request's process fields with status,
	 * caseRecordId and, when errorCode is given, error {code, message}.
	 */
	public static void caseRespond(IData pipe) throws Exception {
		IDataCursor c = pipe.getCursor();
		List<IData> reqs = findCases(IDataUtil.getString(c, "key"));
		// The latest matching request is answered. With no match, get(-1) throws
		// IndexOutOfBoundsException.
		IData req = reqs.get(reqs.size() - 1);
		IData resp = IDataFactory.create();
		IDataCursor rc = resp.getCursor();
		// These four fields are copied from the request so the response correlates to the step
		// that asked.
		for (String k : new String[] { "processInstanceId", "processIteration", "processStepId", "processStepIteration" })
			IDataUtil.put(rc, k, get(req, k));
		IDataUtil.put(rc, "status", IDataUtil.getString(c, "status"));
		IDataUtil.put(rc, "caseRecordId", IDataUtil.getString(c, "caseRecordId"));
		// error is added only when errorCode is given. Its message may then be null.
		if (IDataUtil.getString(c, "errorCode") != null)
			IDataUtil.put(rc, "error", IDataFactory.create(new Object[][] { { "code", IDataUtil.getString(c, "errorCode") },
					{ "message", IDataUtil.getString(c, "errorMessage") } }));
		rc.destroy();
		c.destroy();
		IData json = Service.doInvoke(NSName.create("pub.json:documentToJSONString"), IDataFactory.create(new Object[][] { { "document", resp } }));
		// The response is sent as a JSON string under payload, the same shape findCases reads from
		// requests.
		IData doc = IDataFactory.create(new Object[][] { { "payload", get(json, "jsonString") } });
		Service.doInvoke(NSName.create("pub.publish:publish"), IDataFactory.create(new Object[][] {
				{ "documentTypeName", "wm.agileapps:CaseToProcess" }, { "document", doc } }));
	}

	/** Unhandled-document service. */
	public static void unhandledDoc(IData pipe) {
		IDataCursor c = pipe.getCursor();
		// Throws when bizdoc is missing or is not a BizDocEnvelope.
		BizDocEnvelope doc = (BizDocEnvelope) IDataUtil.get(c, "bizdoc");
		unhandled.add(IDataUtil.getString(c, "ConversationID") + " " + doc.getInternalId());
		c.destroy();
	}

	/** Case server side: records the case requests of the engine. */
	public static void caseRequest(IData pipe) {
		// The request is found under the document type's full name as its pipeline key.
		caseRequests.add(doc(pipe, "wm.agileapps:ProcessToCase"));
	}
}
