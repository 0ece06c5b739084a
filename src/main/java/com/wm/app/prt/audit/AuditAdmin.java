package com.wm.app.prt.audit;

import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.StorageJDBC;

/**
 * Start-up of the audit subsystem: checks that the process audit database answers. Without it
 * the audit writers write nothing; general 38 says so once here.
 */
public final class AuditAdmin {

	private AuditAdmin() {
	}

	/**
	 * Only logs the problem; start-up goes on whether or not the process audit database answers.
	 */
	public static void init() {
		if (!StorageJDBC.isProcessAuditDBConfigured()) {
			JL.logGeneral(2, PRTMessageConstants.AL_ERR_GET_AUDIT_RUNTIME2, "the ProcessAudit database is not configured or not reachable");
		}
	}
}
