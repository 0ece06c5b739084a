package com.wm.app.prt.audit;

import com.wm.app.prt.EventPublish;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.Date;
import java.util.Properties;

/**
 * Step status events for the analytics component of tracked models. Publishing is on while an
 * analytics broker is configured (watt.prt.optimizeBrokerURL) and between init and shutdown; a
 * failed publish is logged (execution 39) and does not stop the step.
 */
public final class OptimizeLogging {

	/** Document type of the step status events. */
	public static final String EVT_STEP_STATUS = "wm.prt.optimize:StepStatus";

	/**
	 * volatile, so a change made by init or shutdown on one thread is seen by steps running on
	 * others.
	 */
	private static volatile String brokerURL;

	private OptimizeLogging() {
	}

	public static void init(Properties props) {
		String url = props.getProperty(PRTConstants.PROP_OPTIMIZE_URL);
		// A missing, empty or all-blank URL turns publishing off. The stored value is trimmed.
		brokerURL = (url != null && url.trim().length() > 0) ? url.trim() : null;
	}

	public static void shutdown() {
		brokerURL = null;
	}

	public static void logStep(String pid, String sid, Integer sIter, int status) throws ProcessException {
		// Read once, so a shutdown that runs at the same time cannot turn the URL null between the
		// check and the event.
		String url = brokerURL;
		if (url == null) {
			return;
		}
		IData evt = IDataFactory.create(new Object[][] {
			{"ProcessInstanceID", AuditLogging.getProcessID(pid)},
			{"ProcessIteration", AuditLogging.getIteration(pid)},
			{"StepID", sid}, {"StepIteration", sIter}, {"Status", Integer.valueOf(status)},
			{"Timestamp", new Date()}, {PRTConstants.KEY_SRV, StorageJDBC.getServerId()}, {"BrokerURL", url}});
		try {
			EventPublish.publish(evt, EVT_STEP_STATUS, false, null, null);
		}
		catch (ProcessException e) {
			MessageLogger.exceptionExecutionStep(pid, sid, sIter, PRTMessageConstants.AL_ERRPUB_OPTIMIZE_STEP, e, pid, sid, Integer.valueOf(status));
		}
	}
}
