package com.wm.app.prt.storage.cache;

import com.wm.data.IData;

import java.util.Date;

/**
 * One step audit record: a step of a process instance iteration changed its status. The time of
 * the change is taken when the record is made, so a record written later still carries it.
 */
public class ProcessStepAudit {

    private final String processId;
    private final Integer iteration;
    private final String stepId;
    private final Integer stepIter;
    /**
     * Primitive, so the Integer codes in AuditStatus are unboxed when passed in.
     */
    private final int status;
    private final Integer system;
    private final String subprocessModelId;
    /**
     * The constructor keeps the given reference, not a copy; it is encoded only when the record is
     * written.
     */
    private final IData pipe;
    private final String externalId;
    /**
     * The initializer runs at construction, so a record retried minutes later keeps the time it
     * was made.
     */
    private final Date auditTime = new Date();

    public ProcessStepAudit(String processId, Integer iteration, String stepId, Integer stepIter,
                            int status, Integer system, String subprocessModelId, IData pipe,
                            String externalId) {
        this.processId = processId;
        this.iteration = iteration;
        this.stepId = stepId;
        this.stepIter = stepIter;
        this.status = status;
        this.system = system;
        this.subprocessModelId = subprocessModelId;
        this.pipe = pipe;
        this.externalId = externalId;
    }

    public String getProcessId() { return processId; }

    public Integer getIteration() { return iteration; }

    public String getStepId() { return stepId; }

    public Integer getStepIter() { return stepIter; }

    public int getStatus() { return status; }

    public Integer getSystem() { return system; }

    public String getSubprocessModelId() { return subprocessModelId; }

    /** The pipeline kept for resubmission, or null. */
    public IData getPipe() { return pipe; }

    public String getExternalId() { return externalId; }

    public Date getAuditTime() { return auditTime; }

    /**
     * Used in log lines; the pipeline is left out.
     */
    public String toString() {
        return processId + ":" + iteration + "/" + stepId + ":" + stepIter + " status " + status;
    }
}
