package wm.prt;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StatusManager;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.CaseUserTask;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.task.TaskControl;
import com.wm.app.prt.util.JMSUtils;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ArrayUtils;
import com.wm.util.IsUtils;
import com.wm.util.StringUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Package of services to perfom actions on processes.
 */
public class monitor
{
    private static Object lock = new Object();

    /**
     * service: changeModelQoS
     *
     * Updates the QoS data for a model.
     *
     * Input Parameters:
     *
     *   QoS data for the model
     * wm.prt.model:QoSChange:required QoS data for the model
     *         ModelID:required - Model ID
     *         ModelVersion:required - Version
     *
     *
     * Input Pipeline:
     *
     * wm.prt.model:QoSChange:required QoS data for the model. Variables:
     * ModelID:required - Model ID
     * ModelVersion:required - Version
     *
     *
     * Output Parameters:
     *
     *   Returns an error message if one was encountered.
     * message Returns an error message if one was encountered.
     *
     *   Returns the status of the service: can be 'SUCCESS', 'ERROR'
     * status:required Returns the status of the service: can be 'SUCCESS', 'ERROR'
     *
     *
     * Output Pipeline:
     *
     * message Returns an error message if one was encountered.
     * status:required Returns the status of the service: can be 'SUCCESS', 'ERROR'
     *
     */
    public static void changeModelQoS(IData pipe) throws ServiceException
    {
        IDataCursor pipeCursor = null;

        // One shared lock serializes every QoS change in this JVM, so the database write, cache
        // refresh and broadcast for one model never interleave with another change.
        synchronized(lock)
        {
            String message = null;
            String status = "SUCCESS";
            Locale locale = InvokeState.getCurrentSession().getLocale();
            pipeCursor = pipe.getCursor();
            // The QoS document arrives under its full document-type name, and the same document is
            // later broadcast to other servers with SERVERID added.
            IData qosData = IDataUtil.getIData(pipeCursor, "wm.prt.model:QoSChange");
            pipeCursor.destroy();

            String mid = ServiceUtils.getRequiredParam(qosData, "ModelID");
            String version = ServiceUtils.getRequiredParam(qosData, "ModelVersion");
            ModelIdentifier modelIdentifier = new ModelIdentifier(mid, version);

            try
            {
                // A tool version of 0 is treated as "model not found"; versions below 4 are
                // rejected because the model predates QoS changes.
                int toolVersion = StorageJDBC.getModelToolVersion(modelIdentifier);
                if (toolVersion == 0)
                {
                    message = MessageUtil.getGeneralMsg(
                        locale,
                        PRTMessageConstants.MON_INVALID_MODEL,
                        ArrayUtils.ary(modelIdentifier.getModelId(),modelIdentifier.getModelVersion()));
                    status = "ERROR";
                }
                else if (toolVersion < 4)
                {
                    message = MessageUtil.getGeneralMsg(
                        PRTMessageConstants.MON_OLD_MODEL_VERSION,
                        modelIdentifier.getModelId());
                    status = "ERROR";
                }
                else
                {
                    QualityOfService qos = new QualityOfService(qosData);
                    qos.validateInContext();

                    // Returns without setting message or status when either part of the identifier
                    // is null; this check comes after validation, so invalid QoS data still fails
                    // first.
                    if (modelIdentifier.getModelId() == null || modelIdentifier.getModelVersion() == null)
                    {
                        return;
                    }
                    PRTFragmentDef frag = null;

                    frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
                    // The cache is refreshed only after the store accepts the new values; a false
                    // return is reported with the same "model not found" message as a missing
                    // model.
                    if (StorageJDBC.setModelQoS(modelIdentifier, qos))
                    {
                        Storage.refreshQoSCache(modelIdentifier);

                        // Other servers are told only when the change can matter to them: no
                        // fragment is indexed locally, the model is not single-server, or this
                        // server runs in a cluster.
                        if (frag==null || !frag.singleServer || Storage.isInCluster)
                        {
                            IDataCursor qosDataCursor = qosData.getCursor();
                            // Stamps this server's id so receivers can skip an event that came
                            // back to its origin, as the status handlers do with SERVERID.
                            IDataUtil.put(qosDataCursor, "SERVERID", StorageJDBC.getServerId());
                            qosDataCursor.destroy();
                            EventPublish.broadcastControlEvent(qosData, "wm.prt.model:QoSChange");
                        }
                    }
                    else
                    {
                        message = MessageUtil.getGeneralMsg(
                            locale,
                            PRTMessageConstants.MON_INVALID_MODEL,
                            ArrayUtils.ary(modelIdentifier.getModelId(),modelIdentifier.getModelVersion()));
                        status = "ERROR";
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure, including a missing required parameter, a validation error or a
                // storage error, is returned as status ERROR rather than thrown.
                message = e.getLocalizedMessage();
                status = "ERROR";
            }
            // The cursor was destroyed right after reading the input, so a new one writes the output.
            pipeCursor = pipe.getCursor();
            IDataUtil.put(pipeCursor, "message", message);
            IDataUtil.put(pipeCursor, "status", status);
            pipeCursor.destroy();
        }
    }

    /**
     * service: changeProcessPriority
     *
     * Changes the priority of all of the human tasks in the specified process instance.
     *
     * Input Parameters:
     *
     *   Unique Process Instance ID of the process to change priority on.
     * ProcessInstanceID:required Unique Process Instance ID of the process to change priority on.
     *
     *   What priority to set the tasks to.
     * Priority:required What priority to set the tasks to.
     *
     *
     * Input Pipeline:
     *
     * ProcessInstanceID:required String: Unique Process Instance ID of the process to change priority on.
     * Priority:required String: What priority to set the tasks to.
     *
     *
     * Output Parameter:
     *
     *   The tasks that have been escalated on the process instance.
     * EscalatedTasks The tasks that have been escalated on the process instance.
     *
     *   Message indicating whether the change priority was successful or not.
     * message Message indicating whether the change priority was successful or not.
     *
     *
     * Output Pipeline:
     *
     * EscalatedTasks String[]: The tasks that have been escalated on the process instance.
     * message String: Message indicating whether the change priority was successful or not.
     *
     */
    public static void changeProcessPriority(IData pipe) throws ServiceException
    {
        IDataCursor pipeCursor = pipe.getCursor();
        String [] result = null;
        Locale locale = InvokeState.getCurrentSession().getLocale();
        try
        {
            String pid = ServiceUtils.getRequiredParam(pipe, "ProcessInstanceID");
            String priority = ServiceUtils.getRequiredParam(pipe, "Priority");

            // A process that is not running is reported through message only; EscalatedTasks is
            // still written as null by the finally block.
            if (!Storage.isRunning(pid))
            {
                String message = MessageUtil.getGeneralMsg(
                    locale,
                    PRTMessageConstants.MON_INVALID_PID,
                    ArrayUtils.ary(pid,null));
                IDataUtil.put(pipeCursor,"message",message);
                return;
            }
            IData tasks = TaskControl.searchTasks(pid);

            // The priority is lower-cased before the update, so "HIGH" and "high" are treated the
            // same.
            result = TaskControl.updateTasks(tasks, priority.toLowerCase());
        }
        catch (Exception e)
        {
            IDataUtil.put(pipeCursor,"message", e.getMessage());
            // Puts the message in the pipeline and then rethrows; the return below is reached only
            // if the rethrow does not throw.
            ServiceUtils.rethrow(e, "wm.prt.monitor", "changeProcessPriority");
            return;
        }
        finally
        {
            // Always runs, so EscalatedTasks is null on any early return or failure and holds the
            // updated task ids on success.
            IDataUtil.put(pipeCursor, "EscalatedTasks", result);
            pipeCursor.destroy();
        }
    }

    /**
     * service:changeProcessStatus
     *
     * Changes the status of the specified process.
     *
     * Input Parameters:
     *
     *   Unique Process Instance ID of the process you want to change.
     * ProcessInstanceID:required Unique Process Instance ID of the process you want to change.
     *
     * ProcessIteration Optional: The failure iteration for this process instance ID. If this hasn't been specified,
     * the last iteration is used.
     *
     *   Only relevant for Escalate and Resubmit.  Optional (default = true). When set to true, any linked
     * processes on remote servers will not be updated.
     * LocalUpdatesOnly Only relevant for Escalate and Resubmit.  Optional (default = true). When set to true, any linked
     * processes on remote servers will not be updated.
     *
     *   Specifies the action performed on the process instance. Can be:
     * Resubmit Resubmits being done on all of the failing steps of the process.
     * CancelTimer Only the process timer is being canceled.
     * Cancel The process being canceled.
     * Suspend All of the active steps in the process are suspended.
     * SuspendTimer Only the process timer is being suspended.
     * Resume All of the suspended steps are resumed.
     * Escalate Campaign management escalators for the process will be run.
     * Restart The process is restarted.  Optional RestartParameters parameter  provides a target step and parameters.
     * Action:required Specifies the action performed on the process instance. Can be:
     * Resubmit Resubmits being done on all of the failing steps of the process.
     * CancelTimer Only the process timer is being canceled.
     * Cancel The process being canceled.
     * Suspend All of the active steps in the process are suspended.
     * SuspendTimer Only the process timer is being suspended.
     * Resume All of the suspended steps are resumed.
     * Escalate Campaign management escalators for the process will be run.
     * Restart The process is restarted.  Optional RestartParameters parameter  provides a target step and parameters.
     *
     *   Optional parameter indicating what step to Restart on and any
     *
     * additional parameters which would be required when starting the step.  Only
     * used if Action = Restart.
     * RestartParameters
     * TargetStepID Optional parameter indicating step id of the step on which the process should restart.
     *
     * TargetStepIteration Optional parameter indicating the iteration of the step on which the process will restart.
     *         If not specified, it defaults to current iteration.
     *     $sys.parameters - Step parameters used in the enabled model version.
     *
     *   If should escalate error tasks for the error step or walk back. Optional, defaults to true.
     * EscalateFailure If should escalate error tasks for the error step or walk back. Optional, defaults to true.
     *
     *
     * Input Pipeline:
     *
     * ProcessInstanceID:required String: Unique Process Instance ID of the process you want to change.
     * ProcessIteration String: Optional: The failure iteration for this process instance ID. If this hasn't been specified, the last iteration is used.
     * LocalUpdatesOnly String: Only relevant for Escalate and Resubmit.  Optional (default = true). When set to true, any linked processes on remote servers will not be updated.
     * Action:required String: Specifies the action performed on the process instance. Can be:
     * Resubmit Resubmits being done on all of the failing steps of the process.
     * CancelTimer Only the process timer is being canceled.
     * Cancel The process being canceled.
     * Suspend All of the active steps in the process are suspended.
     * SuspendTimer Only the process timer is being suspended.
     * Resume All of the suspended steps are resumed.
     * Escalate Campaign management escalators for the process will be run.
     * Restart The process is restarted.  Optional RestartParameters parameter  provides a target step and parameters.
     * RestartParameters IData: Optional parameter indicating what step to Restart on and any additional parameters which would be required when starting the step.  Only used if Action = Restart. Variables:
     * TargetStepID String: Optional parameter indicating step id of the step on which the process should restart.
     * TargetStepIteration String: Optional parameter indicating the iteration of the step on which the process will restart.  If not specified, it defaults to current iteration.
     * $sys.parameters Document: Step parameters used in the enabled model version.
     * EscalateFailure String: If should escalate error tasks for the error step or walk back. Optional, defaults to true.
     *
     *
     * Output Parameters:
     *
     *   Returns an error message if there is one.
     * message:required Returns an error message if there is one.
     *
     *   Returns the status of the service: can be 'SUCCESS', 'ERROR'
     * status:required Returns the status of the service: can be 'SUCCESS', 'ERROR'
     *
     *
     * Output Pipeline:
     *
     * message String: Returns an error message if there is one.
     * status String: Returns the status of the service: can be 'SUCCESS', 'ERROR'
     *
     */
    public static void changeProcessStatus(IData pipe) throws ServiceException
    {
        String message = null;
        String status = "SUCCESS";
        Locale locale = InvokeState.getCurrentSession().getLocale();
        IDataCursor evtCursor = null;
        IDataCursor pipeCursor = pipe.getCursor();
        try
        {
            String lpid = ServiceUtils.getRequiredParam(pipe, "ProcessInstanceID");
            // The caller may pass an id with an iteration suffix; pid is the bare process id, and
            // the iteration is worked out separately.
            String pid = AuditLogging.getProcessID(lpid);
            Integer iteration = getProcIter(pipeCursor, lpid, pid);

            String combinedId = AuditLogging.combineIds(pid, iteration);

            // A model id passed in the pipeline takes precedence; only when the id is missing is
            // the model looked up from the stored instance.
            ModelIdentifier modelIdentifier = new ModelIdentifier(
                IDataUtil.getString(pipeCursor, "ProcessModelID"),
                IDataUtil.getString(pipeCursor, "ProcessModelVersion"));
            if (modelIdentifier.isNull())
            {
                modelIdentifier = Storage.getModelId(combinedId);
            }

            if (modelIdentifier == null || modelIdentifier.isNull())
            {
                message =
                    MessageUtil
                        .getGeneralMsg(locale,
                        PRTMessageConstants.MON_INVALID_MODEL,
                        ArrayUtils.ary(null, null));
                IDataUtil.put(pipeCursor, "message", message);
                IDataUtil.put(pipeCursor, "status", "ERROR");
                pipeCursor.destroy();
                return;
            }

            String act = ServiceUtils.getRequiredParam(pipe, "Action");

            int action = PRTConstants.instanceAction(act);

            // Recomputes the same value as above, since pid and iteration have not changed.
            combinedId = AuditLogging.combineIds(pid, iteration);

            String userName = IDataUtil.getString(pipeCursor, "UserName");

            // Falls back to the session user, so audit entries carry a name even when the caller
            // gives none; it stays null with no session user.
            if (userName == null)
            {
                if (Service.getUser() != null)
                {
                    userName = Service.getUser().getName();
                }
            }

            QualityOfService qos = Storage.getModelQoS(modelIdentifier);
            String sid = null;
            Integer stepIter = null;

            // 5 is the restart action
            if (PRTConstants.SACT_RESTART ==(action))
            {
                //check param for null.  if there, get the cursor for that param level
                IData rest = IDataUtil.getIData(pipeCursor, "RestartParameters");
                if (rest != null)
                {
                    IDataCursor restCur = rest.getCursor();
                    sid = IDataUtil.getString(restCur, "TargetStepID");
                    String stepIterStr = IDataUtil.getString(restCur, "TargetStepIteration");
                    if (stepIterStr != null)
                    {
                        try
                        {
                            stepIter = Integer.valueOf(stepIterStr);
                        }
                        catch (NumberFormatException e)
                        {
                            // A non-numeric TargetStepIteration becomes a bad-parameter error
                            // rather than a NumberFormatException.
                            throw new ProcessException(e, PRTExceptionConstants.EXC_BAD_PARAM_VAL, "TargetStepIteration", stepIterStr);
                        }
                    }
                    restCur.destroy();
                }
            }

            int processAction = mapProcessActionToMonitor(action);

            // Audit logging happens before the PID check, so even an action rejected below is
            // logged.
            if (processAction != 0)
            {
                AuditLogging.logProcessAction(qos, combinedId, sid, stepIter, processAction, userName);
            }

            if (!isValidPID(action, combinedId))
            {
                message =
                    MessageUtil
                        .getGeneralMsg(
                            locale,
                            PRTMessageConstants.MON_INVALID_PID,
                            ArrayUtils.ary(combinedId,null));
                IDataUtil.put(pipeCursor, "message", message);
                IDataUtil.put(pipeCursor, "status", "ERROR");
                pipeCursor.destroy();
                return;

            }

            Boolean localUpdatesOnly = IDataUtil.getBoolean(pipeCursor, "LocalUpdatesOnly");
            // An explicit or missing false becomes null, which StatusManager receives as "not set".
            if (!Boolean.TRUE.equals(localUpdatesOnly))
            {
                localUpdatesOnly = null;
            }

            Boolean escalateFailure = Boolean.TRUE;

            String escalateValue = IDataUtil.getString(pipeCursor, "EscalateFailure");

            // EscalateFailure defaults to true; any non-empty value other than "true"
            // (case-insensitive) turns it off.
            if (StringUtils.neitherNullNorEmpty(escalateValue))
            {
                escalateFailure = Boolean.valueOf(escalateValue);
            }

            if (PRTConstants.SACT_RESTART ==(action))
            {
                String enabledVersion = Storage.whichModelVersionEnabled(modelIdentifier.getModelId());
                // A restart needs an enabled model version, because restart parameters are step
                // parameters of that version.
                if (enabledVersion == null)
                {
                    throw new ProcessException(PRTExceptionConstants.EXC_NORESUBMIT, ArrayUtils.ary(modelIdentifier.getModelId()));
                }

            }

            IData evt =
                StatusManager.createChangeEvent(
                    pid,
                    iteration,
                    modelIdentifier,
                    act,
                    localUpdatesOnly,
                    escalateFailure);

            PRTFragmentDef frag = null;

            frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
            evtCursor = evt.getCursor();

            // Restart is published as an event whether or not a fragment is indexed here; other
            // actions run in-process only when this server holds the model.
            if (PRTConstants.SACT_RESTART ==(action))
            {
                publishRestartEvent(pid, evt, evtCursor, pipeCursor);
            }
            else if (frag != null)
            {
                StatusManager.handleChangeCommand(evt, null);
            }
            else
            {
                message =
                    MessageUtil
                        .getGeneralMsg(
                        locale,
                        PRTMessageConstants.MON_INVALID_MODEL,
                        ArrayUtils.ary(
                            modelIdentifier.getModelId(),
                            modelIdentifier.getModelVersion()));
                status = "ERROR";
            }
        }
        catch(ProcessException e)
        {
            ServiceUtils.rethrow(e, "wm.prt.monitor", "changeProcessStatus");
        }
        finally
        {
            if (evtCursor != null)
            {
                evtCursor.destroy();
            }
        }

        IDataUtil.put(pipeCursor, "message", message);
        IDataUtil.put(pipeCursor, "status", status);
        pipeCursor.destroy();

    }

    /**
     * Maps a process action code to the audit logging action code; 0 means nothing is logged.
     */
    private static int mapProcessActionToMonitor(int action)
    {
        // Action codes come from PRTConstants.instanceAction; for example, 5 (restart) is audited
        // as 3, and 4 maps to 0 so it is never audited.
        switch ( action )
        {
            case PRTConstants.SACT_SUSPEND :
                return 4;
            case PRTConstants.SACT_RESUME :
                return 5;
            case PRTConstants.SACT_CANCEL :
                return 6;
            case PRTConstants.SACT_FAIL :
                return 0;
            case PRTConstants.SACT_RESTART :
                return 3;
            case PRTConstants.SACT_CHANGE_VERSION :
                return 7;
            default :
                return 0;
        }

    }

    /**
     * See if the PID is specified and reference a real process instance
     */
    private static boolean isValidPID(int action, String pid)
    {
        // Only a few of the actions need to be checked
        if (action != PRTConstants.SACT_CANCEL &&
            action != PRTConstants.SACT_DONE &&
            action != PRTConstants.SACT_FAIL &&
            action != PRTConstants.SACT_SUSPEND &&
            action != PRTConstants.SACT_RESUME &&
            action != PRTConstants.SACT_CHANGE_VERSION)
        {
            // Actions outside this set pass without a lookup.
            return true;
        }

        try
        {
            // A QoS without a model identifier means no such instance; a lookup that throws is
            // treated as valid, so errors do not block the action.
            QualityOfService qos = Storage.getModelQoS(pid);
            ModelIdentifier mid = qos.getModelIdentifier();
            if (mid != null)
            {
                return true;
            }
            return false;
        }
        catch(Exception e)
        {
            return true;
        }
    }

    /**
     * service:getModelQoS
     *
     * Retrieves the QoS for a model.
     *
     * Input Parameters:
     *
     *   Identification of the model requested.
     * ModelID:required Identification of the model requested.
     *
     *   Version of the model requested.
     * ModelVersion:required Version of the model requested.
     *
     *
     * Input Pipeline:
     *
     * ModelID:required String: Identification of the model requested.
     * ModelVersion:required String: Version of the model requested.
     *
     *
     * Output Parameters:
     *
     *   QoS for the model
     * wm.prt.model:QoSChange QoS for the model
     *
     *   Returns an error message if the model was not found.
     * message Returns an error message if the model was not found.
     *
     *
     * Output Pipeline:
     *
     * wm.prt.model:QoSChange QoSDocument: QoS for the model
     * message String
     *
     */
    public static void getModelQoS(IData pipe) throws ServiceException
    {
        String mid = ServiceUtils.getRequiredParam(pipe, "ModelID");
        String version = ServiceUtils.getRequiredParam(pipe, "ModelVersion");
        ModelIdentifier modelIdentifier = new ModelIdentifier(mid, version);

        String message = null;
        Locale locale = InvokeState.getCurrentSession().getLocale();
        IData evt = IDataFactory.create();
        try
        {
            QualityOfService qos = Storage.getModelQoS(modelIdentifier);
            // Default QoS values mean no stored row exists for the model, which is reported as
            // "not found" while an empty document is still returned.
            if (qos.isDefaultValues())
            {
                message =
                    MessageUtil
                        .getGeneralMsg(locale,
                        PRTMessageConstants.MON_INVALID_MODEL,
                        ArrayUtils.ary(
                            modelIdentifier.getModelId(),
                            modelIdentifier.getModelVersion()));
            }
            else
            {
                String loggingLevel = Integer.toString(qos.getLoggingLevel());
                String eventLoggingLevel = Integer.toString(qos.getEventLoggingLevel());
                String logTransitions = Boolean.toString(qos.isLogTransitions());
                // One entry per model step, for example {StepID, EnableResubmissionValue:"true"};
                // all values are written as strings.
                Iterator stepIter = StorageJDBC.getModelSteps(modelIdentifier).iterator();
                LinkedList stepList = new LinkedList();
                while (stepIter.hasNext())
                {
                    IData stepEvt = IDataFactory.create();
                    String stepId = (String)stepIter.next();
                    String enable = Boolean.toString(qos.getEnableResubmissionValue(stepId));
                    IDataCursor stepEvtCursor = stepEvt.getCursor();
                    IDataUtil.put(stepEvtCursor, "StepID", stepId);
                    IDataUtil.put(stepEvtCursor, "EnableResubmissionValue", enable);
                    stepEvtCursor.destroy();
                    stepList.add(stepEvt);
                }
                IData[] steps = new IData[stepList.size()];
                steps = (IData[])stepList.toArray(steps);

                IDataCursor evtCursor = evt.getCursor();
                IDataUtil.put(evtCursor, "LoggingLevel", loggingLevel);
                IDataUtil.put(evtCursor, "EventLoggingLevel", eventLoggingLevel);
                IDataUtil.put(evtCursor, "LogTransitions", logTransitions);
                IDataUtil.put(evtCursor, "EnableResubmission", steps);
                evtCursor.destroy();
            }
        }
        catch (ProcessException e)
        {
            ServiceUtils.rethrow(e, "wm.prt.monitor", "getModelQoS");
        }

        IDataCursor pipeCursor = pipe.getCursor();
        IDataUtil.put(pipeCursor, "wm.prt.model:QoSChange", evt);
        IDataUtil.put(pipeCursor, "message", message);
        pipeCursor.destroy();
    }

    /**
     * service: getProcessStatus
     *
     * Retrieves the current process status from the database. This service queries the database and does not
     * reflect items in the Multi-Server Broadcast group which have not been updated on the persistent store.
     *
     * Input Parameters:
     *
     *   Unique Process Instance ID of the process for which to get status. ProcessInstanceID is required.
     * ProcessInstanceID:required Unique Process Instance ID of the process for which to get status. ProcessInstanceID is required.
     *
     *
     * Input Pipeline:
     *
     * ProcessInstanceID:required String: Unique Process Instance ID of the process for which to get status. ProcessInstanceID is required.
     *
     *
     * Output Parameter:
     *
     *   The status of the process.
     * status The status of the process.
     *
     *
     * Output Pipeline:
     *
     * status String: The status of the process.
     *
     */
    public static final void getProcessStatus(IData pipe)
        throws ServiceException
    {
        IData inspectDBPipe = IDataFactory.create();
        // The lookup runs on a copy so its intermediate results do not land in the caller's
        // pipeline.
        IDataUtil.merge(pipe,inspectDBPipe);
        // inspectDB reads the instance id as InstanceId
        IDataCursor inspectCursor = inspectDBPipe.getCursor();
        IDataUtil.put(inspectCursor, "InstanceId", IDataUtil.getString(inspectCursor, "ProcessInstanceID"));
        inspectCursor.destroy();

        try
        {
            String status = null;
            debug.inspectDB(inspectDBPipe);
            IData data[] =
                (IData[]) IsUtils.accessVariableInQName(
                    inspectDBPipe,
                    "PRA_Process");

            if (data != null)
            {
                // The last PRA_Process row is taken as the current status; with no rows, status
                // stays null.
                IData row = data[data.length-1];
                status = IsUtils.accessStringVariableInQName(row, "status");
            }

            IDataCursor pipeCursor = pipe.getCursor();

            IDataUtil.put(pipeCursor, "status", status);

            pipeCursor.destroy();
        }
        catch (Exception e)
        {
            ServiceUtils.rethrow(e, "wm.prt.monitor", "getProcessStatus");
        }
    }

    /**
     * service: getCaseTypeInfo
     *
     * Retrieves the case type of the specified step, if it is a case user task.
     *
     * Input Parameters:
     *
     *   The ID of the model.
     * ProcessModelId:required The ID of the model.
     *
     *   The current version of the process.
     * ProcessModelVersion:required The current version of the process.
     *
     *   The step identifier.
     * ProcessStepId:required The step identifier.
     *
     *
     * Input Pipeline:
     *
     * ProcessModelId:required String: The ID of the model.
     * ProcessModelVersion:required String: The current version of the process.
     * ProcessStepId:required String: The step identifier.
     *
     *
     * Output Parameters:
     *
     *   The ID of the case type.
     * CaseTypeId The ID of the case type.
     *
     *   The name of the case type.
     * CaseTypeName The name of the case type.
     *
     *
     * Output Pipeline:
     *
     * CaseTypeId String: The ID of the case type.
     * CaseTypeName String: The name of the case type.
     *
     */
    public static final void getCaseTypeInfo(IData pipe)
        throws ServiceException
    {
        String modelId = ServiceUtils.getRequiredParam(pipe, "ProcessModelId");
        String modelVersion = ServiceUtils.getRequiredParam(pipe, "ProcessModelVersion");
        String stepId = ServiceUtils.getRequiredParam(pipe, "ProcessStepId");
        String caseTypeId = null;
        String caseTypeName = null;

        ModelIdentifier modelIdentifier = new ModelIdentifier(modelId, modelVersion);
        PRTFragmentDef frag=  ModelIndexer.getFirstFragforMid(modelIdentifier);
        // No fragment indexed for the model, or a step that is not a case user task, leaves both
        // outputs null.
        BaseStep step = (frag == null) ? null : frag.getStep(stepId);
        if ( step instanceof CaseUserTask)
        {
          CaseUserTask caseStep = (CaseUserTask)step;
          caseTypeId = caseStep.getCaseId();
          caseTypeName = caseStep.getCaseTypeName();
        }

        IDataCursor pipeCursor = pipe.getCursor();
        IDataUtil.put(pipeCursor, "CaseTypeId", caseTypeId);
        IDataUtil.put(pipeCursor, "CaseTypeName", caseTypeName);
        pipeCursor.destroy();
    }


    /*
     * Get the process iteration number
     */
    private static Integer getProcIter(IDataCursor pipeCursor, String lpid, String pid)
        throws ProcessException
    {
        Integer iteration = null;

        String iter = IDataUtil.getString(pipeCursor, "ProcessIteration");

        if (iter != null)
        {
            try {
                iteration = Integer.valueOf(iter);
            }
            catch (NumberFormatException e)
            {
                throw new ProcessException(e, PRTExceptionConstants.EXC_BAD_PARAM_VAL, "ProcessIteration", iter);
            }
        }
        else if (lpid.lastIndexOf(':') != -1)
        {
            // the instance ID already carries an iteration
            iteration = AuditLogging.getIteration(lpid);
        }
        else
        {
              iteration = Integer.valueOf(Storage.getLastIter(pid));
        }

        return iteration;
    }

    private static void publishRestartEvent(
        String pid,
        IData evt,
        IDataCursor evtCursor,
        IDataCursor pipeCursor)
        throws ProcessException
    {
        // Restart requires RestartParameters even though the restart branch above treats them as
        // optional when reading them.
        IData rest = IDataUtil.getIData(pipeCursor, "RestartParameters");
        if (rest == null)
        {
            throw new ProcessException(PRTExceptionConstants.EXC_SM_NOPARAMS, ArrayUtils.ary(pid));
        }

        IDataUtil.put(evtCursor, "RestartParameters", rest);

        // With messaging enabled, the restart goes to the Restart control event; otherwise it is
        // published locally as a ChangeCommand.
        if (JMSUtils.isMessagingEnabled)
        {
            EventPublish.sendControlEvent(evt, "wm.prt.status:Restart");
        }
        else
        {
            EventPublish.publishLocalEvent(evt, "wm.prt.status:ChangeCommand");
        }
    }

}
