/*
 * Links process steps to external cases by local events. queueCase builds a case input document
 * from the step pipeline and publishes it as a local event. handleCaseResponse reads the reply and
 * first checks that the process instance still runs. It then rebuilds the step pipeline from the
 * stored step events. Finally it takes one path: it fails the instance on an error, records the
 * case ID when the case is new, or restarts the step when the case ends. ISRuntimeException passes
 * through unchanged, and every other exception goes to ServiceUtils.rethrow.
 */
package wm.prt;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.IntegrationServer;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StepPipeline;
import com.wm.app.prt.aacase.Case;
import com.wm.app.prt.audit.AuditStep;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.MiscUtils;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.List;

public class aacase {

	/**
	 * Only builds and publishes the event; the reply comes back later through handleCaseResponse.
	 */
	public static void queueCase (IData pipeline)
        throws ServiceException
	{
        try {
            IData caseInputPipe = Case.createCaseInputDocument(pipeline);
            // publish as local event
            EventPublish.publishLocalEvent(caseInputPipe, "wm.agileapps:ProcessToCase");
        }
        catch (ISRuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            ServiceUtils.rethrow (e, "wm.prt.aacase", "queueCase");
        }
	}

	/**
	 * A missing or non-running instance, or a model with no first fragment, ends the call quietly
	 * after at most a log entry; only error, NEW and TERMINATED replies change state.
	 */
	public static void handleCaseResponse (IData pipeline)
        throws ServiceException
	{
        try {
            // The reply document is required, so a pipeline without it fails here and goes to
            // rethrow.
            IData doc = (IData) ServiceUtils.getRequiredObject(pipeline, "wm.agileapps:CaseToProcess");
            
            IData document = Case.getCaseResponse(doc);
            JL.logExecution(5, PRTMessageConstants.AA_CASE_RESPONSE, new Object[] { MiscUtils.formatIData(document)});
            
            String caseRecordId = null;
            String pid = null;
            String piter = null;
            String sid = null;
            String siter = null;
            String status = null;
            IData error = null;
            
            IDataCursor docCursor = document.getCursor();
           
            try {
                // Each field may be absent and then stays null; the cursor is destroyed in finally
                // even if a cast fails.
                caseRecordId = (String) get(docCursor, "caseRecordId");
                
                pid = (String) get(docCursor, "processInstanceId");
                piter = (String) get(docCursor, "processIteration");
                sid = (String) get(docCursor, "processStepId");
                siter = (String) get(docCursor, "processStepIteration");
                
                status = (String) get(docCursor, "status"); // NEW: case created, TERMINATED: case terminated
                error = (IData) get(docCursor, "error");
                
                // A missing status becomes "" so the switch below gets a non-null value and falls
                // to the unknown-status default.
                if (status == null) {
                    status = "";
                }
            }
            finally {
                docCursor.destroy();
            }
            
            // validation
            String iid = pid + ":" + piter;
         
            QualityOfService qos = Storage.getModelQoS(iid);
            ModelIdentifier modelIdentifier = Storage.getModelId(iid);
            PRTFragmentDef frag = null;
            boolean isInstanceRunning = true;
            
            // With no model ID the instance counts as not running, so qos, which may then be
            // missing, is never used below.
            if ((modelIdentifier != null) && !modelIdentifier.isNull()) {
                // Get first fragment
                frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
                
                if (frag == null) {
                    // no fragment so just return
                    return;
                }
                
                ProcessStatus stat = Storage.getStatus(iid, false, qos.isVolatileTracking());
                // The fragment's own setting decides whether a failed-but-not-escalated instance
                // still counts as running.
                isInstanceRunning = stat.isRunning(frag.isFailedNotEscalatedConsideredRunning());
            }
            else {
                isInstanceRunning = false;
            }
            
            if (!isInstanceRunning) {
                // process is not running
                JL.logGeneral(2, PRTMessageConstants.MON_INVALID_PID, new Object[] { iid });
                return;
            }
            
            //build step input pipe from the stored step events
            StepPipeline stepPipe = new StepPipeline();
            // The events are merged in list order into one pipeline; the same rebuilt pipeline
            // feeds both the failure and restart paths.
            List<Event> stepEvents = Storage.getStepEventData(iid, sid, null, null, qos.isVolatileTracking());
          
            for (Event evt : stepEvents) {
                stepPipe.merge(evt);
            }
            
            // The error check runs before the status switch, so an error reply or an empty case ID
            // fails the step whatever its status says.
            if (isCaseError(caseRecordId, error)) {
                // A missing or non-numeric step iteration throws here and goes to rethrow.
                handleCaseError(iid, sid, new Integer(siter), error, stepPipe.getPipe());
                return;
            }
            
            switch (status.toUpperCase()) {
            case "NEW":
                // case created..only log it
                MessageLogger.logExecution(iid, 5, PRTMessageConstants.AA_CASE_CREATE, caseRecordId, iid, sid);
                // Stores the case record ID against this step iteration as its external ID; the
                // step itself is not advanced.
                AuditStep.logStepExternalId(qos, modelIdentifier, iid, sid, new Integer(siter), null, false, caseRecordId);
                
                return;
                
            case "TERMINATED":
                // case terminated..re-trigger step 
                MessageLogger.logExecution(modelIdentifier, iid, 5, PRTMessageConstants.SM_RESTARTPROC, iid, sid);
                // Re-runs the step from its first fragment with the rebuilt input pipeline.
                InstanceManager.restartStep(iid, modelIdentifier, sid, frag, true, qos, stepPipe.getPipe(), false);
                return;
                
            default:
                MessageLogger.logExecution(modelIdentifier, iid, 5, PRTMessageConstants.AA_CASE_UNK_STATUS, status, iid, sid);
                break;
            }
        }
        catch (ISRuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            ServiceUtils.rethrow (e, "wm.prt.aacase", "handleCaseResponse");
        }
	}

    private static Object get(IDataCursor cursor, String key) {
        return IDataUtil.get(cursor, key);
    }
    
    /**
     * Opens and destroys its own cursor; a missing error document gives null.
     */
    private static Object get(IData data, String key) {
        if (data == null) {
            return null;
        }
        IDataCursor dataCursor = data.getCursor();
        Object returnData = IDataUtil.get(dataCursor, key);
        dataCursor.destroy();
        return returnData;
    }
    
    /**
     * Example: caseRecordId "" gives true even when error is null; caseRecordId "42" gives true
     * only if an error document is present.
     */
    private static boolean isCaseError(String caseRecordId, IData error) {
        if ((caseRecordId == null) || caseRecordId.isEmpty()) {
            // No case id is treated as an error
            return true;
        }
        
        if (error != null) {
            return true;
        }
        
        return false;
    }

    private static void handleCaseError(String iid, String sid, Integer siter, IData error, IData pipe) throws ProcessException {
        // When no error document is given, both values are null and the exception is built from
        // empty details.
        String code = (String) get(error, "code");
        String message = (String) get(error, "message");
        
        Throwable t = new ProcessException(PRTExceptionConstants.EXC_AA_CASE_ERROR, code, message);
        
        // Log error
        MessageLogger.exceptionExecutionStep(iid, sid, siter, PRTMessageConstants.AA_CASE_ERROR, t, new Object[] { iid, sid });
        
        // Put the error info into a new pipeline
        IData errorPipe = IDataFactory.create();
        IDataCursor errorPipeCursor = errorPipe.getCursor();
        // The error info is put under "perror" in a separate document, which is then merged into
        // the step pipeline.
        IDataUtil.put(errorPipeCursor, "perror", IntegrationServer.getErrorInfo(t));
        errorPipeCursor.destroy();
        
        // merge step input data with error message
        IDataUtil.merge(pipe, errorPipe);
        
        QualityOfService qos = Storage.getModelQoS(iid);
        ModelIdentifier modelIdentifier = Storage.getModelId(iid);
        // Only the error document, not the merged pipeline, goes to the step-fail audit entry.
        AuditStep.logStepFail(qos, modelIdentifier, iid, sid, siter, errorPipe, false, null);
        
        // Now fail the process
        InstanceManager.requestFail(iid, modelIdentifier, false, null);
    }
}
