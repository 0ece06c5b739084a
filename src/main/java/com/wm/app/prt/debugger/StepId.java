package com.wm.app.prt.debugger;

/**
 * One occurrence of a step in a debugged process: process id, step id, loop iteration and step
 * iteration.
 */
public final class StepId {

    private final String pid;
    private final String baseId;
    private final String loopIter;
    private final String stepIter;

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

    public boolean equals(Object o) {
        if (!(o instanceof StepId)) {
            return false;
        }
        StepId other = (StepId) o;
        return same(pid, other.pid) && same(baseId, other.baseId) && same(loopIter, other.loopIter) && same(stepIter, other.stepIter);
    }

    public int hashCode() {
        return ((hash(pid) * 31 + hash(baseId)) * 31 + hash(loopIter)) * 31 + hash(stepIter);
    }

    public String toString() {
        return pid + ":" + baseId + "[" + loopIter + "," + stepIter + "]";
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static int hash(String s) {
        return s == null ? 0 : s.hashCode();
    }
}
