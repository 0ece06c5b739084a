/*
 * Sends case control commands for a process instance. Each public method passes a fixed control
 * word to controlCases, which acts only when the fragment has case user task steps. It logs the
 * request, builds an input of process ID, iteration, case types and control word, wraps it as a
 * JSON payload through Case.createCaseInputDocument and publishes it locally as
 * wm.agileapps:ProcessToCase. A ProcessException from conversion or publishing is printed and not
 * rethrown, so callers never see a failure.
 */
package com.wm.app.prt.aacase;

import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class CaseControl {

    private CaseControl() {
    }

    public static void completeCases(PRTFragmentDef frag, String pid) {
        controlCases(frag, pid, "complete");
    }

    public static void cancelCases(PRTFragmentDef frag, String pid) {
        controlCases(frag, pid, "cancel");
    }

    public static void failCases(PRTFragmentDef frag, String pid) {
        controlCases(frag, pid, "fail");
    }

    /**
     * Pause sends the word "suspend", and restart below sends "resume".
     */
    public static void pauseCases(PRTFragmentDef frag, String pid) {
        controlCases(frag, pid, "suspend");
    }

    public static void restartCases(PRTFragmentDef frag, String pid) {
        controlCases(frag, pid, "resume");
    }

    private static void controlCases(PRTFragmentDef frag, String pid, String control) {
        // frag must be non-null; a fragment without case user task steps sends nothing.
        if (frag.hasCaseUserTaskSteps()) {
            MessageLogger.logExecution(frag.getModelIdentifier(), pid, 5, PRTMessageConstants.EP_SEND_PROCESS_CASE_CONTROL, pid, control);

            IData input = IDataFactory.create();

            IDataCursor inputCur = input.getCursor();

            // pid is a combined ID, split here into process ID and iteration.
            IDataUtil.put(inputCur, Case.PROCESS_ID, AuditLogging.getProcessID(pid));
            IDataUtil.put(inputCur, Case.PROCESS_ITER, AuditLogging.getIteration(pid));
            IDataUtil.put(inputCur, Case.CASE_TYPES, frag.getCaseTypes());
            IDataUtil.put(inputCur, Case.PROCESS_CONTROL, control);

            inputCur.destroy();
            try {
                //Wrap the input as a JSON payload
                IData caseControlPipe = Case.createCaseInputDocument(input);

                //Run case control operation using ProcessToCase Trigger
                EventPublish.publishLocalEvent(caseControlPipe, "wm.agileapps:ProcessToCase");
            } catch (ProcessException e) {
                e.printStackTrace();
            }
        }
    }
}
