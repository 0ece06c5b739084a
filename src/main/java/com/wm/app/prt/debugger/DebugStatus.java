/*
 * Carries a snapshot of one process instance's debug record for display: a Process with its ids,
 * parent link, status code and start and end times, and a list of Step rows for the steps logged
 * in it. Everything is set once through the constructors and only read back through getters; no
 * logic runs here. The steps list is kept as the caller passes it, so later changes to that list
 * show through getProcessSteps.
 */
package com.wm.app.prt.debugger;

import java.util.List;

/**
 * The recorded debug state of a process instance: its own status and that of its steps.
 */
public class DebugStatus {

    private final Process process;
    /**
     * Not copied or checked for null; getProcessSteps returns this same list.
     */
    private final List<Step> steps;

    public DebugStatus(Process process, List<Step> steps) {
        this.process = process;
        this.steps = steps;
    }

    public Process getProcessStatus() {
        return process;
    }

    public List<Step> getProcessSteps() {
        return steps;
    }

    public static class Process {
        private final String processId;
        private final String modelId;
        private final String parentProcessId;
        private final String parentModelId;
        /**
         * A numeric status code passed in as is; this class gives its values no meaning and does
         * not check them.
         */
        private final int status;
        private final long start;
        private final long end;

        public Process(String processId, String modelId, String parentProcessId, String parentModelId, int status, long start, long end) {
            this.processId = processId;
            this.modelId = modelId;
            this.parentProcessId = parentProcessId;
            this.parentModelId = parentModelId;
            this.status = status;
            this.start = start;
            this.end = end;
        }

        public String getProcessId() {
            return processId;
        }

        public String getModelId() {
            return modelId;
        }

        /** Null for the root of a run. */
        public String getParentProcessId() {
            return parentProcessId;
        }

        public String getParentModelId() {
            return parentModelId;
        }

        public int getStatus() {
            return status;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }
    }

    public static class Step {
        /**
         * Order number of the row as supplied; nothing here sorts steps by it or keeps it unique.
         */
        private final int sequence;
        private final String stepId;
        private final String subprocessId;
        /**
         * Iterations are held as strings, so stepId, loopIter and stepIter together name one
         * occurrence of a step, as StepId does.
         */
        private final String loopIter;
        private final String stepIter;
        private final String errorStackTrace;
        private final String childProcessId;
        private final int status;
        /**
         * Start and end are passed through unchanged; no unit, range or ordering between them is
         * checked here.
         */
        private final long start;
        private final long end;
        /**
         * Fixed at construction, so a row shows whether the step was held when the status was
         * built and does not follow later releases.
         */
        private final boolean eligible;
        private final boolean container;

        public Step(int sequence, String stepId, String subprocessId, String loopIter, String stepIter, String errorStackTrace,
                    String childProcessId, int status, long start, long end, boolean eligible, boolean container) {
            this.sequence = sequence;
            this.stepId = stepId;
            this.subprocessId = subprocessId;
            this.loopIter = loopIter;
            this.stepIter = stepIter;
            this.errorStackTrace = errorStackTrace;
            this.childProcessId = childProcessId;
            this.status = status;
            this.start = start;
            this.end = end;
            this.eligible = eligible;
            this.container = container;
        }

        public int getSequence() {
            return sequence;
        }

        public String getStepId() {
            return stepId;
        }

        /** The inline subprocess the step ran in, or null for a step of the process itself. */
        public String getSubprocessId() {
            return subprocessId;
        }

        public String getLoopIter() {
            return loopIter;
        }

        public String getStepIter() {
            return stepIter;
        }

        public String getErrorStackTrace() {
            return errorStackTrace;
        }

        /** The process (or inline subprocess) the step started, or null. */
        public String getChildProcessId() {
            return childProcessId;
        }

        public int getStatus() {
            return status;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        /** True while the debugger holds the step. */
        public boolean isEligible() {
            return eligible;
        }

        public boolean isContainer() {
            return container;
        }
    }
}
