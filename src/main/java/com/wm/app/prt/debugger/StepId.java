package com.wm.app.prt.debugger;

import java.util.Objects;

/**
 * One occurrence of a step in a debugged process: process id, step id, loop iteration and step
 * iteration.
 */
public final class StepId {

    private final String pid;
    private final String baseId;
    private final String loopIter;
    private final String stepIter;

    /**
     * The step iteration is stored as given. DebugRun normalises it before building a key, so ids
     * built elsewhere must do the same to match.
     */
    public StepId(String pid, String baseId, String loopIter, String stepIter) {
        this.pid = pid;
        this.baseId = baseId;
        this.loopIter = loopIter;
        this.stepIter = stepIter;
    }

    public String getPid() {
        return pid;
    }

    /** The plain step id, without loop or iteration. */
    public String getBaseId() {
        return baseId;
    }

    public String getLoopIter() {
        return loopIter;
    }

    public String getStepIter() {
        return stepIter;
    }

    /**
     * All four fields take part in equality, and a null matches only null.
     */
    public boolean equals(Object o) {
        if (!(o instanceof StepId)) {
            return false;
        }
        StepId other = (StepId) o;
        return Objects.equals(pid, other.pid) && Objects.equals(baseId, other.baseId) && Objects.equals(loopIter, other.loopIter)
                && Objects.equals(stepIter, other.stepIter);
    }

    public int hashCode() {
        return Objects.hash(pid, baseId, loopIter, stepIter);
    }

    public String toString() {
        // Example: "p1:s2[0,1]".
        return pid + ":" + baseId + "[" + loopIter + "," + stepIter + "]";
    }
}
