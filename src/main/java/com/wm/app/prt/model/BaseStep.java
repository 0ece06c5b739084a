package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A step of a fragment. Subclasses name the kind of step; this class holds what every step may
 * have: the service it runs, its inputs and outputs, join, timeout, retry and loop settings, its
 * exception transitions and the boundary events attached to it.
 * <p>
 * Step id conventions: "PRESUB_X" is the launching half of the subprocess step X (X is its sub
 * end), "PRETDE_X"/"POSTTDE_X" are the halves of a task step, "X_Start"/"X_End" are the hidden
 * start and end steps of X (a container, or a looping step). The modelled id X is the "log sid".
 * <p>
 * IData keys are the field names below; booleans and numbers are written as strings.
 */
public class BaseStep implements IDataCodable {

    /**
     * getLogSid, getMatchingStep and the hidden-step tests build and split step ids with these
     * five strings, so changing one changes how every step id is read.
     */
    private static final String PRESUB = "PRESUB_";
    private static final String PRETDE = "PRETDE_";
    private static final String POSTTDE = "POSTTDE_";
    private static final String START = "_Start";
    private static final String END = "_End";

    /**
     * The key that frag.getStep uses to find this step and its matching halves.
     */
    public String stepId;
    /** docType -> PRTPublishedDocInputDef */
    public Map pubDocInputs = new HashMap();
    /** boundary event id -> BoundaryEvent, for the attached events that catch a message or signal */
    public Map pubDocBoundaryInputs = new HashMap();
    /** exchange document type id -> PRTBizDocInputDef */
    public Map bizDocInputs = new HashMap();

    private PRTFragmentDef frag;
    private String serviceName;
    private String servicePackage;
    private IData serviceInput;
    private int stepRetryCount;
    private int stepRetryInterval;
    private boolean requiresLock;
    private boolean activityRunningRequired;
    private boolean deprecated;
    private boolean isStart;
    private boolean skip;
    private boolean startingQueueNeeded;
    private boolean parallelExecute;
    private String joinExpression;
    private boolean dynamicJoin;
    private boolean joinSynchronized;
    private boolean synchronizationPoint;
    private boolean suppressUnsatisfiedJoin;
    private long joinTimeoutMs;
    private String joinTimeoutExpression;
    private String stepTimeoutType;
    private long stepTimeoutMs;
    private String stepTimeoutExpression;
    private String stepTimeoutBusiness;
    private int retryMax;
    private PRTTransitionOutputDef errorTransition;
    private PRTTransitionOutputDef timeoutTransition;
    private PRTTransitionOutputDef joinTimeoutTransition;
    private PRTTransitionOutputDef retryTransition;
    private PRTTransitionOutputDef unsatisfiedJoinTransition;
    private PRTTransitionOutputDef subprocessTransition;
    /**
     * Starts as an empty array, so a step with no outputs returns an empty array rather than null
     * until setIData replaces it.
     */
    private PRTStepOutputDef[] outputs = new PRTStepOutputDef[0];
    private String containerId;
    private boolean containerStart;
    private boolean containerEnd;
    private String subprocessModelId;
    private List<BoundaryEvent> boundaryEvents = new ArrayList<BoundaryEvent>();
    private List<LoggedDocument> loggedInputFields = new ArrayList<LoggedDocument>();
    private List<LoggedDocument> loggedOutputFields = new ArrayList<LoggedDocument>();
    /**
     * Unlike the logged field lists, these arrays start as null.
     */
    private PRTLoggedFieldDef[] loggedInputs;
    private PRTLoggedFieldDef[] loggedOutputs;
    private LoopCharacteristic loopCharacteristic;
    /** How a document finds its instance (read by CrossRef from the IData form): a service, or a document field. */
    private String correlationService;
    private String correlationField;

    public BaseStep() {
    }

    //
    // identity and wiring
    //

    public String getStepId() {
        return stepId;
    }

    public PRTFragmentDef getFrag() {
        return frag;
    }

    public void setFrag(PRTFragmentDef frag) {
        this.frag = frag;
    }

    public String getStepType() {
        // The simple class name is the step type, so renaming a subclass changes that step's type.
        return getClass().getSimpleName();
    }

    /** True for steps that run a server service; task steps are workflow steps. */
    public boolean isISStep() {
        // Anything other than a UserTask or one of the two task halves counts as a server step.
        return !(this instanceof UserTask || this instanceof PRTPreTDEStep || this instanceof PRTPostTDEStep);
    }

    public String getLogSid() {
        return getLogSid(stepId);
    }

    /** The modelled id of a step id: without the PRESUB_/PRETDE_/POSTTDE_ prefix and _Start/_End suffix. */
    public static String getLogSid(String stepId) {
        if (stepId == null) {
            return null;
        }
        String sid = stepId;
        // At most one prefix and then one suffix are removed. "PRESUB_A_End" gives "A", "PRETDE_T"
        // gives "T", and "PRESUB_PRETDE_X" gives "PRETDE_X".
        if (sid.startsWith(PRESUB)) {
            sid = sid.substring(PRESUB.length());
        } else if (sid.startsWith(PRETDE)) {
            sid = sid.substring(PRETDE.length());
        } else if (sid.startsWith(POSTTDE)) {
            sid = sid.substring(POSTTDE.length());
        }
        if (sid.endsWith(START)) {
            sid = sid.substring(0, sid.length() - START.length());
        } else if (sid.endsWith(END)) {
            sid = sid.substring(0, sid.length() - END.length());
        }
        return sid;
    }

    //
    // structure and pairing
    //

    /**
     * The other half of this step: X_Start and X_End, PRESUB_X and X, PRETDE_X and POSTTDE_X.
     * Null when there is none.
     */
    public BaseStep getMatchingStep() {
        if (stepId == null || frag == null) {
            return null;
        }
        String id;
        // The suffixes are checked before the prefixes. So "PRESUB_X_Start" pairs with
        // "PRESUB_X_End", not with "X".
        if (stepId.endsWith(START)) {
            id = stepId.substring(0, stepId.length() - START.length()) + END;
        } else if (stepId.endsWith(END)) {
            id = stepId.substring(0, stepId.length() - END.length()) + START;
        } else if (stepId.startsWith(PRESUB)) {
            id = stepId.substring(PRESUB.length());
        } else if (stepId.startsWith(PRETDE)) {
            id = POSTTDE + stepId.substring(PRETDE.length());
        } else if (stepId.startsWith(POSTTDE)) {
            id = PRETDE + stepId.substring(POSTTDE.length());
        } else {
            // A plain id X is taken to be a subprocess receiving end and paired with PRESUB_X.
            id = PRESUB + stepId;
        }
        return frag.getStep(id);
    }

    public boolean isHiddenStartStep() {
        return stepId != null && stepId.endsWith(START);
    }

    public boolean isHiddenEndStep() {
        return stepId != null && stepId.endsWith(END);
    }

    public boolean isContainerStart() {
        return containerStart;
    }

    public boolean isContainerEnd() {
        return containerEnd;
    }

    /** Modelled id of the enclosing container, null at top level. */
    public String getContainerId() {
        return containerId;
    }

    /** The hidden start step of the enclosing container, or null. */
    public BaseStep getContainerStartStep() {
        if (containerId == null || frag == null) {
            return null;
        }
        return frag.getStep(containerId + START);
    }

    /** True for the receiving end X of a subprocess step launched by PRESUB_X. */
    public boolean isSubEnd() {
        // PRESUB_X is never itself a sub end. X is one only if PRESUB_X exists in the fragment and
        // is a SubprocessStepDef, since instanceof is false for null.
        if (stepId == null || frag == null || stepId.startsWith(PRESUB)) {
            return false;
        }
        return frag.getStep(PRESUB + stepId) instanceof SubprocessStepDef;
    }

    public String getSubprocessModelId() {
        return subprocessModelId;
    }

    /**
     * For a step inside an inline subprocess: the transition back to the Subprocess step of the
     * parent, sent when the child instance completes. Null otherwise.
     */
    public PRTTransitionOutputDef getSubprocessTransition() {
        return subprocessTransition;
    }

    public List<BoundaryEvent> getBoundaryEvents() {
        return boundaryEvents;
    }

    //
    // service execution
    //

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServicePackage() {
        return servicePackage;
    }

    public IData getServiceInput() {
        return serviceInput;
    }

    public int getStepRetryCount() {
        return stepRetryCount;
    }

    /** Pause between service retries, in milliseconds. */
    public int getStepRetryInterval() {
        return stepRetryInterval;
    }

    /** Joins are locked so that arriving transitions are merged one at a time. */
    public boolean stepRequiresLock() {
        // A join expression or a dynamic join forces the lock even when requiresLock is false.
        return requiresLock || ModelUtils.neitherNullNorEmpty(joinExpression) || dynamicJoin;
    }

    /**
     * Steps with boundary events must be marked running while they run (a boundary event is taken
     * only then); a hidden end step clears the mark its start step set.
     */
    public boolean isActivityRunningRequired() {
        if (activityRunningRequired || !boundaryEvents.isEmpty()) {
            return true;
        }
        // A hidden end step reads the fields of its start step, not the start step's method. The
        // start step is not a hidden end step, so this never recurses.
        if (isHiddenEndStep()) {
            BaseStep start = getMatchingStep();
            return start != null && (start.activityRunningRequired || !start.boundaryEvents.isEmpty());
        }
        return false;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    //
    // start, correlation, queueing
    //

    public boolean getIsStart() {
        return isStart;
    }

    public boolean isSkip() {
        return skip;
    }

    public Map getPublishedDocInputs() {
        return pubDocInputs;
    }

    public PRTPublishedDocInputDef getPublishedDocInputDef(String docType) {
        return (PRTPublishedDocInputDef) pubDocInputs.get(docType);
    }

    public PRTBizDocInputDef getBizDocInputDef(String docTypeId) {
        return (PRTBizDocInputDef) bizDocInputs.get(docTypeId);
    }

    public boolean isStartingQueueNeeded() {
        return startingQueueNeeded;
    }

    public boolean isParallelExecute() {
        return parallelExecute;
    }

    //
    // joins, timeouts, retries
    //

    public String getJoinExpression() {
        return joinExpression;
    }

    public boolean isDynamicJoin() {
        return dynamicJoin;
    }

    public boolean isJoinSynchronized() {
        return joinSynchronized;
    }

    public boolean getIsSynchronizationPoint() {
        return synchronizationPoint;
    }

    public boolean isSuppressUnsatisfiedJoin() {
        return suppressUnsatisfiedJoin;
    }

    public boolean hasJoinTimeout() {
        // A join timeout of 0 ms or less, with no expression, means there is no join timeout.
        return joinTimeoutMs > 0 || hasDynamicJoinTimeout();
    }

    /** The join timeout is read from the pipeline, at the path getJoinTimeoutExpression. */
    public boolean hasDynamicJoinTimeout() {
        return ModelUtils.neitherNullNorEmpty(joinTimeoutExpression);
    }

    public long getJoinTimeoutMs() {
        return joinTimeoutMs;
    }

    public String getJoinTimeoutExpression() {
        return joinTimeoutExpression;
    }

    public PRTTransitionOutputDef getJoinTimeoutTransition() {
        return joinTimeoutTransition;
    }

    public boolean hasStepTimeout() {
        // Only the type decides whether a step timeout exists; stepTimeoutMs alone does not turn
        // one on.
        return ModelUtils.neitherNullNorEmpty(stepTimeoutType);
    }

    /** "relative", "absolute" or null. */
    public String getStepTimeoutType() {
        return stepTimeoutType;
    }

    public long getStepTimeoutMs() {
        return stepTimeoutMs;
    }

    /** Pipeline path that holds the timeout, when it is taken from the pipeline. */
    public String getStepTimeoutExpression() {
        return stepTimeoutExpression;
    }

    /** Business calendar timeout ("days:hours:minutes"), with the fragment's calendar alias. */
    public String getStepTimeoutBusiness() {
        return stepTimeoutBusiness;
    }

    public PRTTransitionOutputDef getTimeoutTransition() {
        return timeoutTransition;
    }

    /** Maximum step iterations; 0 or less means no limit. */
    public int getRetryMax() {
        return retryMax;
    }

    public PRTTransitionOutputDef getRetryTransition() {
        return retryTransition;
    }

    /**
     * The error transition to take: the step's own, else that of the enclosing containers
     * (innermost first), else the process-wide error transition of the fragment. Null if none.
     */
    public PRTTransitionOutputDef getErrorTransitionPrioritized() {
        if (errorTransition != null) {
            return errorTransition;
        }
        // Walks outward one container at a time through each container's start step. The container
        // != this check stops a container start step from resolving to itself forever.
        BaseStep container = getContainerStartStep();
        if (container != null && container != this) {
            return container.getErrorTransitionPrioritized();
        }
        return frag != null ? frag.error : null;
    }

    public PRTTransitionOutputDef getUnsatisfiedJoinTransition() {
        return unsatisfiedJoinTransition;
    }

    //
    // outputs, dead paths
    //

    /** The outputs of this step; empty when it has none. */
    public PRTStepOutputDef[] getOutputs() {
        return outputs;
    }

    /** The transition outputs of this step, in a new list. */
    public List getOutputTransitions() {
        List list = new ArrayList();
        // Guards against outputs having been set to null by setIData.
        if (outputs != null) {
            for (int i = 0; i < outputs.length; i++) {
                if (outputs[i] instanceof PRTTransitionOutputDef) {
                    list.add(outputs[i]);
                }
            }
        }
        return list;
    }

    /**
     * The exception transitions of this step that were not taken, in a new list: the error,
     * timeout, retries-exceeded and unsatisfied-join transitions unless taken (the process-wide
     * error transition excepted), and the transitions of every attached boundary event other than
     * boundaryEvent.
     */
    public List getDeadPathTransitions(BoundaryEvent boundaryEvent, boolean errorTaken, boolean timeoutTaken,
                                       boolean retriesTaken, boolean unsatisfiedJoinTaken) {
        List list = new ArrayList();
        if (!errorTaken && errorTransition != null && errorTransition.type != 3) {
            list.add(errorTransition);
        }
        // One flag covers both the step timeout and the join timeout transitions.
        if (!timeoutTaken) {
            addIfSet(list, timeoutTransition);
            addIfSet(list, joinTimeoutTransition);
        }
        if (!retriesTaken) {
            addIfSet(list, retryTransition);
        }
        if (!unsatisfiedJoinTaken) {
            addIfSet(list, unsatisfiedJoinTransition);
        }
        // Events are compared by identity. Passing null as boundaryEvent adds the transitions of
        // every attached event.
        for (BoundaryEvent event : boundaryEvents) {
            if (event != boundaryEvent) {
                list.addAll(event.getOutputTransitions());
            }
        }
        return list;
    }

    private static void addIfSet(List list, Object value) {
        if (value != null) {
            list.add(value);
        }
    }

    //
    // logging, loops
    //

    public List<LoggedDocument> getLoggedInputFields() {
        return loggedInputFields;
    }

    public List<LoggedDocument> getLoggedOutputFields() {
        return loggedOutputFields;
    }

    public PRTLoggedFieldDef[] getLoggedInputs() {
        return loggedInputs;
    }

    public PRTLoggedFieldDef[] getLoggedOutputs() {
        return loggedOutputs;
    }

    public LoopCharacteristic getLoopCharacteristic() {
        return loopCharacteristic;
    }

    //
    // IDataCodable
    //

    public IData getIData() {
        // frag and pubDocBoundaryInputs are not written. After decoding, frag must be set with
        // setFrag before the pairing and container methods work, and setIData rebuilds the
        // boundary map.
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        ModelUtils.put(c, "stepId", stepId);
        ModelUtils.put(c, "serviceName", serviceName);
        ModelUtils.put(c, "servicePackage", servicePackage);
        ModelUtils.put(c, "serviceInput", serviceInput);
        ModelUtils.put(c, "stepRetryCount", Integer.valueOf(stepRetryCount));
        ModelUtils.put(c, "stepRetryInterval", Integer.valueOf(stepRetryInterval));
        ModelUtils.put(c, "requiresLock", Boolean.valueOf(requiresLock));
        ModelUtils.put(c, "activityRunningRequired", Boolean.valueOf(activityRunningRequired));
        ModelUtils.put(c, "deprecated", Boolean.valueOf(deprecated));
        ModelUtils.put(c, "isStart", Boolean.valueOf(isStart));
        ModelUtils.put(c, "skip", Boolean.valueOf(skip));
        ModelUtils.put(c, "startingQueueNeeded", Boolean.valueOf(startingQueueNeeded));
        ModelUtils.put(c, "parallelExecute", Boolean.valueOf(parallelExecute));
        ModelUtils.put(c, "joinExpression", joinExpression);
        ModelUtils.put(c, "dynamicJoin", Boolean.valueOf(dynamicJoin));
        ModelUtils.put(c, "joinSynchronized", Boolean.valueOf(joinSynchronized));
        ModelUtils.put(c, "synchronizationPoint", Boolean.valueOf(synchronizationPoint));
        ModelUtils.put(c, "suppressUnsatisfiedJoin", Boolean.valueOf(suppressUnsatisfiedJoin));
        ModelUtils.put(c, "joinTimeoutMs", Long.valueOf(joinTimeoutMs));
        ModelUtils.put(c, "joinTimeoutExpression", joinTimeoutExpression);
        ModelUtils.put(c, "stepTimeoutType", stepTimeoutType);
        ModelUtils.put(c, "stepTimeoutMs", Long.valueOf(stepTimeoutMs));
        ModelUtils.put(c, "stepTimeoutExpression", stepTimeoutExpression);
        ModelUtils.put(c, "stepTimeoutBusiness", stepTimeoutBusiness);
        ModelUtils.put(c, "retryMax", Integer.valueOf(retryMax));
        ModelUtils.put(c, "errorTransition", errorTransition);
        ModelUtils.put(c, "timeoutTransition", timeoutTransition);
        ModelUtils.put(c, "joinTimeoutTransition", joinTimeoutTransition);
        ModelUtils.put(c, "retryTransition", retryTransition);
        ModelUtils.put(c, "unsatisfiedJoinTransition", unsatisfiedJoinTransition);
        ModelUtils.put(c, "subprocessTransition", subprocessTransition);
        ModelUtils.put(c, "outputs", outputs);
        ModelUtils.put(c, "containerId", containerId);
        ModelUtils.put(c, "containerStart", Boolean.valueOf(containerStart));
        ModelUtils.put(c, "containerEnd", Boolean.valueOf(containerEnd));
        ModelUtils.put(c, "subprocessModelId", subprocessModelId);
        // The maps are written as arrays of their values. setIData rebuilds the keys from each
        // value's docType.
        ModelUtils.put(c, "pubDocInputs", pubDocInputs.values().toArray(new PRTPublishedDocInputDef[0]));
        ModelUtils.put(c, "bizDocInputs", bizDocInputs.values().toArray(new PRTBizDocInputDef[0]));
        ModelUtils.put(c, "boundaryEvents", boundaryEvents.toArray(new BoundaryEvent[0]));
        ModelUtils.put(c, "loggedInputFields", loggedInputFields.toArray(new LoggedDocument[0]));
        ModelUtils.put(c, "loggedOutputFields", loggedOutputFields.toArray(new LoggedDocument[0]));
        ModelUtils.put(c, "loggedInputs", loggedInputs);
        ModelUtils.put(c, "loggedOutputs", loggedOutputs);
        ModelUtils.put(c, "loopCharacteristic", loopCharacteristic);
        ModelUtils.put(c, "correlationService", correlationService);
        ModelUtils.put(c, "correlationField", correlationField);
        c.destroy();
        return data;
    }

    /**
     * A key that is absent leaves the field at its current value, so decoding can overlay data
     * onto an existing step.
     */
    public void setIData(IData data) {
        IDataCursor c = data.getCursor();
        stepId = ModelUtils.getString(c, "stepId", stepId);
        serviceName = ModelUtils.getString(c, "serviceName", serviceName);
        servicePackage = ModelUtils.getString(c, "servicePackage", servicePackage);
        // A key that is present but holds null sets serviceInput to null.
        if (c.first("serviceInput")) {
            serviceInput = (IData) c.getValue();
        }
        stepRetryCount = ModelUtils.getInt(c, "stepRetryCount", stepRetryCount);
        stepRetryInterval = ModelUtils.getInt(c, "stepRetryInterval", stepRetryInterval);
        requiresLock = ModelUtils.getBoolean(c, "requiresLock", requiresLock);
        activityRunningRequired = ModelUtils.getBoolean(c, "activityRunningRequired", activityRunningRequired);
        deprecated = ModelUtils.getBoolean(c, "deprecated", deprecated);
        isStart = ModelUtils.getBoolean(c, "isStart", isStart);
        skip = ModelUtils.getBoolean(c, "skip", skip);
        startingQueueNeeded = ModelUtils.getBoolean(c, "startingQueueNeeded", startingQueueNeeded);
        parallelExecute = ModelUtils.getBoolean(c, "parallelExecute", parallelExecute);
        joinExpression = ModelUtils.getString(c, "joinExpression", joinExpression);
        dynamicJoin = ModelUtils.getBoolean(c, "dynamicJoin", dynamicJoin);
        joinSynchronized = ModelUtils.getBoolean(c, "joinSynchronized", joinSynchronized);
        synchronizationPoint = ModelUtils.getBoolean(c, "synchronizationPoint", synchronizationPoint);
        suppressUnsatisfiedJoin = ModelUtils.getBoolean(c, "suppressUnsatisfiedJoin", suppressUnsatisfiedJoin);
        joinTimeoutMs = ModelUtils.getLong(c, "joinTimeoutMs", joinTimeoutMs);
        joinTimeoutExpression = ModelUtils.getString(c, "joinTimeoutExpression", joinTimeoutExpression);
        stepTimeoutType = ModelUtils.getString(c, "stepTimeoutType", stepTimeoutType);
        stepTimeoutMs = ModelUtils.getLong(c, "stepTimeoutMs", stepTimeoutMs);
        stepTimeoutExpression = ModelUtils.getString(c, "stepTimeoutExpression", stepTimeoutExpression);
        stepTimeoutBusiness = ModelUtils.getString(c, "stepTimeoutBusiness", stepTimeoutBusiness);
        retryMax = ModelUtils.getInt(c, "retryMax", retryMax);
        errorTransition = transition(c, "errorTransition", errorTransition);
        timeoutTransition = transition(c, "timeoutTransition", timeoutTransition);
        joinTimeoutTransition = transition(c, "joinTimeoutTransition", joinTimeoutTransition);
        retryTransition = transition(c, "retryTransition", retryTransition);
        unsatisfiedJoinTransition = transition(c, "unsatisfiedJoinTransition", unsatisfiedJoinTransition);
        subprocessTransition = transition(c, "subprocessTransition", subprocessTransition);
        outputs = ModelUtils.getArray(c, "outputs", PRTStepOutputDef[].class, outputs);
        containerId = ModelUtils.getString(c, "containerId", containerId);
        containerStart = ModelUtils.getBoolean(c, "containerStart", containerStart);
        containerEnd = ModelUtils.getBoolean(c, "containerEnd", containerEnd);
        subprocessModelId = ModelUtils.getString(c, "subprocessModelId", subprocessModelId);
        // The map is replaced only when the array is present. If two entries share a docType, the
        // later one wins.
        Object[] values = ModelUtils.getArray(c, "pubDocInputs");
        if (values != null) {
            pubDocInputs = new HashMap();
            for (int i = 0; i < values.length; i++) {
                pubDocInputs.put(((PRTPublishedDocInputDef) values[i]).docType, values[i]);
            }
        }
        values = ModelUtils.getArray(c, "bizDocInputs");
        if (values != null) {
            bizDocInputs = new HashMap();
            for (int i = 0; i < values.length; i++) {
                // Keyed by the value's docType field, which is the key getBizDocInputDef looks up.
                bizDocInputs.put(((PRTBizDocInputDef) values[i]).docType, values[i]);
            }
        }
        values = ModelUtils.getArray(c, "boundaryEvents");
        if (values != null) {
            boundaryEvents = new ArrayList<BoundaryEvent>();
            // Rebuilt together with boundaryEvents from the same array, holding only IMessageCatch
            // events keyed by their step id. When the array is absent, both keep their current
            // contents.
            pubDocBoundaryInputs = new HashMap();
            for (int i = 0; i < values.length; i++) {
                BoundaryEvent event = (BoundaryEvent) values[i];
                boundaryEvents.add(event);
                if (event instanceof IMessageCatch) {
                    pubDocBoundaryInputs.put(event.getStepId(), event);
                }
            }
        }
        loggedInputFields = documents(ModelUtils.getArray(c, "loggedInputFields"), loggedInputFields);
        loggedOutputFields = documents(ModelUtils.getArray(c, "loggedOutputFields"), loggedOutputFields);
        loggedInputs = ModelUtils.getArray(c, "loggedInputs", PRTLoggedFieldDef[].class, loggedInputs);
        loggedOutputs = ModelUtils.getArray(c, "loggedOutputs", PRTLoggedFieldDef[].class, loggedOutputs);
        if (c.first("loopCharacteristic")) {
            loopCharacteristic = (LoopCharacteristic) c.getValue();
        }
        correlationService = ModelUtils.getString(c, "correlationService", correlationService);
        correlationField = ModelUtils.getString(c, "correlationField", correlationField);
        c.destroy();
    }

    private static PRTTransitionOutputDef transition(IDataCursor c, String key, PRTTransitionOutputDef dflt) {
        // A key that is present but holds null yields null, not dflt, so a stored null clears the
        // transition.
        return c.first(key) ? (PRTTransitionOutputDef) c.getValue() : dflt;
    }

    private static List<LoggedDocument> documents(Object[] values, List<LoggedDocument> dflt) {
        // An absent array keeps dflt. A present array, even an empty one, gives a new list.
        if (values == null) {
            return dflt;
        }
        List<LoggedDocument> list = new ArrayList<LoggedDocument>();
        for (int i = 0; i < values.length; i++) {
            list.add((LoggedDocument) values[i]);
        }
        return list;
    }
}
