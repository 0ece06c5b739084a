package com.wm.app.prt.storage;

/**
 * A step of a process (or of one of its inline subprocesses) that was held when the process was
 * suspended, and that resume has to restart.
 */
public class StepSuspension {

    private final String spid;
    private final String sid;

    /**
     * @param spid the subprocess instance id, or null for a step of the process itself
     * @param sid  the step id
     */
    public StepSuspension(String spid, String sid) {
        this.spid = spid;
        this.sid = sid;
    }

    public String getSpid() {
        return spid;
    }

    public String getSid() {
        return sid;
    }

    /**
     * Prints "spid/sid" for a subprocess step and the bare sid for a process step, e.g. "sp1/s4"
     * or "s4".
     */
    public String toString() {
        return (spid == null ? "" : spid + "/") + sid;
    }
}
