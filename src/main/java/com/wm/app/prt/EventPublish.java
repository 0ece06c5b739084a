package com.wm.app.prt;

import com.wm.app.b2b.server.Service;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.IMessageThrow;
import com.wm.app.prt.model.LoggedDocument;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTPublishedDocOutputDef;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.JMSUtils;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;
import java.util.List;

/**
 * Everything the engine sends goes out here: transitions between steps, model documents,
 * replies, control events to the other servers and EDA monitoring events. A model that uses JMS
 * sends through pub.jms:send to its queues; everything else is published natively through
 * pub.publish:publish. Control events use the JMS topics when messaging is enabled.
 */
public final class EventPublish {

	/**
	 * These are the destinationType values passed to pub.jms:send.
	 */
	private static final String QUEUE = "QUEUE";
	private static final String TOPIC = "TOPIC";

	/** EDA event types of the monitoring events. */
	public static final String EDA_PROCESS_INSTANCE_CHANGE = "wm.prt.eda:ProcessInstanceChange";
	public static final String EDA_STEP_INSTANCE_CHANGE = "wm.prt.eda:ProcessStepInstanceChange";
	public static final String EDA_STEP_LOOP_INSTANCE_CHANGE = "wm.prt.eda:ProcessStepLoopInstanceChange";
	public static final String EDA_STEP_INSTANCE_TRANSITION = "wm.prt.eda:ProcessStepInstanceTransition";

	private EventPublish() {
	}

	// ----------------------------------------------------------------- transitions

	public static void sendTx(String pid, ModelIdentifier mid, PRTFragmentDef frag, String srcStepId,
			String srcFragmentId, String targetStepId, String destination, IData pipe,
			boolean volatileTransitions, boolean inputExec, Integer stepIter) throws ProcessException {
		// This overload never marks the transition as a dead path.
		sendTx(pid, mid, frag, srcStepId, srcFragmentId, targetStepId, destination, pipe, volatileTransitions,
				inputExec, false, stepIter);
	}

	/**
	 * Sends a transition document; wm.prt.dispatch:handleTransition receives it. A dead path
	 * carries an empty pipeline.
	 */
	public static void sendTx(String pid, ModelIdentifier mid, PRTFragmentDef frag, String srcStepId,
			String srcFragmentId, String targetStepId, String destination, IData pipe,
			boolean volatileTransitions, boolean inputExec, boolean deadPath, Integer stepIter)
			throws ProcessException {
		MessageLogger.logExecution(mid, pid, 5, deadPath ? PRTMessageConstants.EP_SENDTX0_DEADPATH : PRTMessageConstants.EP_SENDTX0, pid, srcStepId, targetStepId);
		byte[] encoded;
		try {
			// A null pipe is sent as an empty document, so the receiver always finds a Pipeline.
			encoded = IDataCodingUtil.binEncode(pipe != null ? pipe : IDataFactory.create());
		}
		catch (ProcessException e) {
			MessageLogger.exceptionExecutionStep(pid, srcStepId, stepIter, PRTMessageConstants.EP_PIPEERR0, e, pid, srcStepId, targetStepId);
			throw e;
		}
		IData evt = IDataFactory.create();
		IDataCursor cur = evt.getCursor();
		IDataUtil.put(cur, "ProcessInstanceID", pid);
		IDataUtil.put(cur, "ProcessModelID", mid.getModelId());
		IDataUtil.put(cur, "ProcessModelVersion", mid.getModelVersion());
		IDataUtil.put(cur, "SourceStepID", srcStepId);
		IDataUtil.put(cur, "TargetStepID", targetStepId);
		IDataUtil.put(cur, "SourceServerID", srcFragmentId);
		IDataUtil.put(cur, "DeadPath", Boolean.valueOf(deadPath));
		IDataUtil.put(cur, "InputExec", Boolean.valueOf(inputExec));
		// Without an iteration, StepIteration is left out and no transition timing is recorded.
		if (stepIter != null) {
			IDataUtil.put(cur, "StepIteration", stepIter);
		}
		IDataUtil.put(cur, "Pipeline", encoded);
		cur.destroy();

		if (stepIter != null && PerformanceCollector.isPerfCollectionEnabled()) {
			// The timing key joins both step ids. For example, S1 to S2 gives "S1-S2".
			PerformanceCollector.addTransitionStartTime(pid, srcStepId + "-" + targetStepId, stepIter, mid, new Date());
		}
		// Volatile transitions use their own document type.
		String docType = volatileTransitions ? PRTConstants.EVT_TRANSITION_VOL : PRTConstants.EVT_TRANSITION;
		// A null fragment always publishes natively. An explicit destination overrides the model's
		// transition queue.
		if (frag != null && frag.usesJMS) {
			String queue = destination != null ? destination : JMSUtils.getTransitionQueueName(mid);
			sendJMS(evt, docType, JMSUtils.getJMSAliasConnection(frag.inputTriggerName), queue, QUEUE);
		}
		else {
			publishNative(evt, docType, false);
		}
	}

	// ----------------------------------------------------------------- documents

	public static void publish(IData doc, String docType, boolean usesJMS, ModelIdentifier mid,
			String jmsDestination) throws ProcessException {
		publish(doc, docType, usesJMS, mid, null, jmsDestination);
	}

	/**
	 * Publishes a document natively, or sends it over JMS to jmsDestination (the model's queue
	 * when null) through the given alias (the default alias when null).
	 */
	public static void publish(IData doc, String docType, boolean usesJMS, ModelIdentifier mid,
			String jmsConnectionAlias, String jmsDestination) throws ProcessException {
		if (usesJMS) {
			// A null destination means the model's subscription queue.
			String dest = jmsDestination != null ? jmsDestination : getJMSDestination(mid);
			sendJMS(doc, docType, jmsConnectionAlias, dest, QUEUE);
		}
		else {
			publishNative(doc, docType, false);
		}
	}

	/**
	 * Publishes with the transport of the fragment: a model output of an EDA model goes out as an
	 * EDA event, a JMS model sends to its queue through the alias of its input trigger.
	 */
	public static void publish(IData doc, String docType, PRTFragmentDef frag, PRTPublishedDocOutputDef out)
			throws ProcessException {
		// Only model outputs (out non-null) go out as EDA events. Other documents of an EDA model
		// still take the JMS or native path.
		if (out != null && frag.usesEDA) {
			emitEDA(doc, docType);
		}
		else if (frag.usesJMS) {
			sendJMS(doc, docType, JMSUtils.getJMSAliasConnection(frag.inputTriggerName),
					getJMSDestination(frag.getModelIdentifier()), QUEUE);
		}
		else {
			publishNative(doc, docType, false);
		}
	}

	/**
	 * Emits the document of a throwing step as an EDA event of the step's document type.
	 */
	public static void publishEDAEvent(IData doc, PRTFragmentDef frag, String stepId) throws ProcessException {
		BaseStep step = frag.getStep(stepId);
		String docType = (step instanceof IMessageThrow) ? ((IMessageThrow) step).getDocType() : null;
		// The step must implement IMessageThrow and name a document type; otherwise nothing is
		// emitted.
		if (docType == null) {
			throw new ProcessException(PRTExceptionConstants.EXC_EP_SENDERR);
		}
		emitEDA(doc, docType);
	}

	/**
	 * Replies to the sender of requestDoc (request/reply through its envelope).
	 */
	public static void reply(IData requestDoc, IData replyDoc, String docType) throws ProcessException {
		IData in = IDataFactory.create(new Object[][] {
			{"receivedDocument", requestDoc}, {"documentTypeName", docType}, {"document", replyDoc}});
		invoke("pub.publish", "reply", in);
	}

	/**
	 * The JMS queue on which a model's documents arrive.
	 */
	public static String getJMSDestination(ModelIdentifier mid) {
		return JMSUtils.getSubscriptionQueueName(mid);
	}

	// ----------------------------------------------------------------- control events

	/**
	 * Sends a control event to every server; receivers skip their own SERVERID.
	 */
	public static void broadcastControlEvent(IData evt, String docType) throws ProcessException {
		sendControl(evt, docType, PRTConstants.KEY_BROADCAST_TOPIC);
	}

	/**
	 * Sends a restart to the restart topic, whose trigger hands it to one server.
	 */
	public static void sendControlEvent(IData evt, String docType) throws ProcessException {
		sendControl(evt, docType, PRTConstants.KEY_RESTART_TOPIC);
	}

	/**
	 * To the JMS topic when messaging is enabled, else published natively.
	 */
	private static void sendControl(IData evt, String docType, String topic) throws ProcessException {
		// The messaging flag is read on every call, so a change takes effect on the next control
		// event.
		if (JMSUtils.isMessagingEnabled) {
			// A null alias makes sendJMS use the non-transactional default alias.
			sendJMS(evt, docType, null, topic, TOPIC);
		}
		else {
			publishNative(evt, docType, false);
		}
	}

	/**
	 * Publishes an event to the triggers of this server only.
	 */
	public static void publishLocalEvent(IData evt, String docType) throws ProcessException {
		publishNative(evt, docType, true);
	}

	/**
	 * Tells the test harness that an instance of modelId has completed.
	 */
	public static void broadcastTestHarnessEvent(String modelId, IData event) throws ProcessException {
		IDataCursor cur = event.getCursor();
		// An existing ProcessModelID is kept. The event itself is modified before it is published.
		if (IDataUtil.get(cur, "ProcessModelID") == null) {
			IDataUtil.put(cur, "ProcessModelID", modelId);
		}
		cur.destroy();
		publishNative(event, PRTConstants.EVT_PROCESS_COMPLETE, false);
	}

	// ----------------------------------------------------------------- EDA monitoring events

	public static void publishEDAProcessStepInstanceChange(ModelIdentifier mid, String pid, String sid,
			Integer sIter, int status, List<LoggedDocument> fields, IData pipe, int eventLoggingLevel)
			throws ProcessException {
		publishEDAMonitorEvent(EDA_STEP_INSTANCE_CHANGE, PRTMessageConstants.EP_SEND_PROCESS_STEP_CHANGE, mid, pid, sid, sIter, status, fields, pipe,
				eventLoggingLevel, null);
	}

	public static void publishEDAProcessStepInstanceChange(ModelIdentifier mid, String pid, String sid,
			Integer sIter, int status, int eventLoggingLevel) throws ProcessException {
		publishEDAMonitorEvent(EDA_STEP_INSTANCE_CHANGE, PRTMessageConstants.EP_SEND_PROCESS_STEP_CHANGE, mid, pid, sid, sIter, status, null, null,
				eventLoggingLevel, null);
	}

	/**
	 * Emits a monitoring event when EDA events are switched on (watt.prt.publishEDAEvents) and the
	 * model's event logging level is above 0. It holds the instance, step and status, the values
	 * of the logged fields read from pipe, and the entries of extra. A failure is logged
	 * (execution 61) and does not stop the process.
	 */
	public static void publishEDAMonitorEvent(String eventType, int msgNum, ModelIdentifier mid, String pid,
			String sid, Integer sIter, int status, List<LoggedDocument> fields, IData pipe, int eventLoggingLevel,
			IData extra) {
		// Returns before anything is built, so a disabled setup costs nothing.
		if (!InstanceManager.isPublishEDAEvents() || eventLoggingLevel <= 0) {
			return;
		}
		IData evt = IDataFactory.create();
		IDataCursor cur = evt.getCursor();
		if (mid != null) {
			IDataUtil.put(cur, "ProcessModelID", mid.getModelId());
			IDataUtil.put(cur, "ProcessModelVersion", mid.getModelVersion());
		}
		// The instance id and its iteration are both derived from pid.
		IDataUtil.put(cur, "ProcessInstanceID", AuditLogging.getProcessID(pid));
		IDataUtil.put(cur, "ProcessIteration", AuditLogging.getIteration(pid));
		if (sid != null) {
			IDataUtil.put(cur, "StepID", sid);
			// StepIteration is written only together with StepID, and may be null.
			IDataUtil.put(cur, "StepIteration", sIter);
		}
		IDataUtil.put(cur, "Status", Integer.valueOf(status));
		IDataUtil.put(cur, "Timestamp", new Date());
		// Logged fields are read only when both the field list and the pipe are given.
		if (fields != null && pipe != null) {
			IData values = IDataFactory.create();
			IDataCursor vc = values.getCursor();
			for (LoggedDocument ld : fields) {
				// The key is the field's name, or its path when it has no name.
				IDataUtil.put(vc, ld.name != null ? ld.name : ld.path, PRTExpressionEval.getFieldUsingPath(pipe, ld.path));
			}
			vc.destroy();
			IDataUtil.put(cur, "LoggedFields", values);
		}
		if (extra != null) {
			// Extra entries are merged after the standard fields.
			IDataUtil.merge(extra, evt);
		}
		cur.destroy();
		// Logging is inside the try, so a failure of either logging or emitting is swallowed and
		// the method never throws.
		try {
			// With no step id, the event text takes the place of the step argument.
			MessageLogger.logExecution(mid, pid, 5, msgNum, pid, sid != null ? sid : evt.toString(), evt.toString());
			emitEDA(evt, eventType);
		}
		catch (Exception e) {
			MessageLogger.exceptionExecutionStep(pid, sid, sIter, PRTMessageConstants.EP_ERRPUB_EDA, e, pid, sid);
		}
	}

	// ----------------------------------------------------------------- transports

	private static void emitEDA(IData doc, String eventType) throws ProcessException {
		IData in = IDataFactory.create(new Object[][] {{"eventTypeName", eventType}, {"event", doc}});
		invoke("pub.event", "emit", in);
	}

	private static void publishNative(IData doc, String docType, boolean local) throws ProcessException {
		IData in = IDataFactory.create(new Object[][] {
			{"documentTypeName", docType}, {"document", doc}, {"local", local ? "true" : "false"}});
		invoke("pub.publish", "publish", in);
	}

	private static void sendJMS(IData doc, String docType, String alias, String destination, String destinationType)
			throws ProcessException {
		IData properties = IDataFactory.create(new Object[][] {{"documentType", docType}});
		IData in = IDataFactory.create(new Object[][] {
			{"connectionAliasName", alias != null ? alias : PRTConstants.KEY_NONTRANSACTIONAL_JMS_CONNECTION_ALIAS},
			{"destinationName", destination}, {"destinationType", destinationType},
			{"JMSMessage", JMSUtils.constructMessage(doc, docType, properties)}});
		invoke("pub.jms", "send", in);
	}

	/**
	 * Every service failure is logged and then rethrown as EXC_EP_SENDERR, so callers see a single
	 * exception type.
	 */
	private static IData invoke(String ifc, String svc, IData in) throws ProcessException {
		try {
			return Service.doInvoke(ifc, svc, in);
		}
		catch (Exception e) {
			MessageLogger.exceptionGeneral(PRTMessageConstants.EP_SENDERR, e);
			throw new ProcessException(e, PRTExceptionConstants.EXC_EP_SENDERR);
		}
	}
}
