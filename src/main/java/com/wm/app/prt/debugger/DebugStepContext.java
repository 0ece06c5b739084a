package com.wm.app.prt.debugger;

/**
 * What is needed to dispatch a held step again: the instance, model, target step, the event that
 * triggered it and, for a timer, the kind of timeout.
 */
public class DebugStepContext {

    /**
     * The fields are filled in by whoever holds the step. Nothing here checks them.
     */
    private String processId;
    private String modelId;
    private String modelVersion;
    private String targetStepId;
    private boolean useOptVolTracking;
    private boolean inputExec;
    /**
     * These two are only ever set. The held step is keyed by the iterations given to the run, not
     * by these.
     */
    private String loopIteration;
    private String stepIteration;
    private String timeoutType;
    private Object event;

    public DebugStepContext() {
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public String getTargetStepId() {
        return targetStepId;
    }

    public void setTargetStepId(String targetStepId) {
        this.targetStepId = targetStepId;
    }

    public boolean isUseOptVolTracking() {
        return useOptVolTracking;
    }

    public void setUseOptVolTracking(boolean useOptVolTracking) {
        this.useOptVolTracking = useOptVolTracking;
    }

    public boolean isInputExec() {
        return inputExec;
    }

    public void setInputExec(boolean inputExec) {
        this.inputExec = inputExec;
    }

    public void setLoopIteration(String loopIteration) {
        this.loopIteration = loopIteration;
    }

    public void setStepIteration(String stepIteration) {
        this.stepIteration = stepIteration;
    }

    /** "stepTimeout", "joinTimeout" or "processTimeout" for a held timer; null otherwise. */
    public String getTimeoutType() {
        return timeoutType;
    }

    /**
     * Any non-null value other than "joinTimeout" makes the run drop the held step as soon as it
     * is let go.
     */
    public void setTimeoutType(String timeoutType) {
        this.timeoutType = timeoutType;
    }

    /** The step's triggering event, or the boundary timer event of a held timer. */
    public Object getEvent() {
        return event;
    }

    /**
     * The run acts on this only when it is an Event or a BoundaryEvent. Any other value is carried
     * along unused.
     */
    public void setEvent(Object event) {
        this.event = event;
    }
}
