/*
 * Resumes a process step after a callback. It rebuilds the pipeline from the encoded private
 * pipeline in the callback data and checks that the process instance is still running. It then
 * sends a restart-step change event aimed at the matching post step. The callback data supplies
 * the model, version, step and iteration identifiers, while the decoded private pipeline can
 * supply the instance ID and process data. The rebuilt pipeline is encoded into the event, which
 * is sent as a control event when messaging is enabled and as a local event otherwise.
 */
package wm.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StatusManager;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.JMSUtils;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.FwException;

public final class tde {

    public static void tdeCallback(IData pipe) throws ServiceException {
        IData callbackData = (IData) ServiceUtils.getRequiredObject(pipe, "CallbackData");
        byte[] privateBytes = (byte[]) ServiceUtils.getRequiredObject(callbackData, "_PRT_PRIVATE_PIPELINE_");
        String spid = null;
        try {
            // If any step in this block throws ProcessException, the error is only logged, the
            // pipeline may be left partly rebuilt, and spid stays null, so the instance ID then
            // comes from the callback data.
            IData privateData = IDataCodingUtil.binDecode(privateBytes);
            IData processData = null;
            try {
                // Process data stored in the private pipeline takes precedence; on any exception
                // the pipeline's own ProcessData is used instead.
                processData = (IData) ServiceUtils.getRequiredObject(privateData, "ProcessData");
            } catch (Exception e) {
                // fall back to the ProcessData carried in the pipeline
                processData = (IData) ServiceUtils.getRequiredObject(pipe, "ProcessData");
            }
            IDataCursor privateCursor = privateData.getCursor();
            spid = IDataUtil.getString(privateCursor, "ProcessInstanceID");
            // ProcessData is removed from the private copy before the merge, so only the value
            // chosen above reaches the pipeline, where it is inserted after the callback-only keys
            // are removed.
            IDataUtil.remove(privateCursor, "ProcessData");
            privateCursor.destroy();
            IDataUtil.merge(privateData, pipe);
            IDataCursor pipeCursor = pipe.getCursor();
            IDataUtil.remove(pipeCursor, "CallbackData");
            IDataUtil.remove(pipeCursor, "_PRT_TDE_LOG_STEP_DATA_");
            IDataUtil.remove(pipeCursor, "ProcessData");
            pipeCursor.insertAfter("ProcessData", processData);
            pipeCursor.destroy();
        } catch (ProcessException e1) {
            JL.logGeneral(8, PRTMessageConstants.PRT_MESSAGE, new Object[] { FwException.stack(e1) });
        }

        String pid = spid != null ? spid : (String) ServiceUtils.getRequiredObject(callbackData, "ProcessInstanceID");
        String mid = (String) ServiceUtils.getRequiredObject(callbackData, "ProcessModelID");
        String sid = (String) ServiceUtils.getRequiredObject(callbackData, "ProcessStepID");
        String iter = (String) ServiceUtils.getRequiredObject(callbackData, "ProcessIteration");
        String vers = (String) ServiceUtils.getRequiredObject(callbackData, "ProcessModelVersion");
        ModelIdentifier modelIdentifier = new ModelIdentifier(mid, vers);
        String targetSid = sid;
        // A pre step is redirected to its post counterpart by swapping the seven-character prefix,
        // e.g. PRETDE_S1 becomes POSTTDE_S1; any other step ID is used unchanged.
        if (sid.startsWith("PRETDE_")) {
            targetSid = "POSTTDE_" + sid.substring(7);
        }
        try {
            QualityOfService qos = Storage.getModelQoS(modelIdentifier);
            // Status is keyed by instance and iteration, e.g. instance P1 and iteration 2 give
            // P1:2; the model's QoS decides whether volatile tracking is used for the lookup.
            ProcessStatus status = Storage.getStatus(pid + ":" + iter, false, qos.isVolatileTracking());
            PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
            // For an instance that is not running, the outcome is only logged and no event is
            // sent; the model's first fragment decides whether failed-but-not-escalated counts as
            // running.
            if (!status.isRunning(frag.isFailedNotEscalatedConsideredRunning())) {
                JL.logGeneral(2, PRTMessageConstants.MON_INVALID_PID, new Object[] { pid + ":" + iter });
                return;
            }
        } catch (ProcessException e) {
            ServiceUtils.rethrow(e, "wm.prt.tde", "tdeCallback");
        }

        try {
            // The iteration string must be a decimal integer, because Integer.valueOf throws
            // NumberFormatException otherwise.
            IData evt = StatusManager.createChangeEvent(pid, Integer.valueOf(iter), modelIdentifier, PRTConstants.instanceAction(PRTConstants.SACT_RESTART_STEP),
                    Boolean.valueOf(false), null, IDataCodingUtil.binEncode(pipe), targetSid, Boolean.valueOf(false));
            if (JMSUtils.isMessagingEnabled) {
                EventPublish.sendControlEvent(evt, "wm.prt.status:Restart");
            } else {
                EventPublish.publishLocalEvent(evt, "wm.prt.status:ChangeCommand");
            }
        } catch (ProcessException pex) {
            ServiceUtils.rethrow(pex, "wm.prt.tde", "tdeCallback");
        }
    }

}
