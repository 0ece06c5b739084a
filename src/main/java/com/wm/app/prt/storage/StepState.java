package com.wm.app.prt.storage;

import java.util.HashMap;

/**
 * Run-time state of a step in a process instance: the try count (the iteration the next run
 * uses, one-based), the loop counter and the join state. Every change marks the state dirty so
 * that Storage.saveStepState writes it.
 */
public class StepState {

    private final String instanceId;
    private final String stepId;
    /**
     * One-based, so a step that has not run yet has try count 1.
     */
    private int tryCount = 1;
    private int loopCounter = 0;
    /**
     * Raw map; its keys and values are whatever callers put in.
     */
    private HashMap joinState = new HashMap();
    /**
     * A new state starts clean, so it is not written until something changes.
     */
    private boolean dirty = false;

    public StepState(String instanceId, String stepId) {
        this.instanceId = instanceId;
        this.stepId = stepId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getStepId() {
        return stepId;
    }

    public int getTryCount() {
        return tryCount;
    }

    public void setTryCount(int tryCount) {
        // Marks the state dirty even when the value is unchanged.
        this.tryCount = tryCount;
        dirty = true;
    }

    public int getLoopCounter() {
        return loopCounter;
    }

    public void setLoopCounter(int loopCounter) {
        this.loopCounter = loopCounter;
        dirty = true;
    }

    public void resetLoopCounter() {
        setLoopCounter(0);
    }

    /** Never null. */
    public HashMap getJoinState() {
        // This is the live map; changing its entries does not mark the state dirty, so callers
        // must call setJoinState or setDirty.
        return joinState;
    }

    public void setJoinState(HashMap joinState) {
        // null is replaced by an empty map so that getJoinState never returns null.
        this.joinState = joinState != null ? joinState : new HashMap();
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public String toString() {
        return "StepState[" + instanceId + ", " + stepId + ", try=" + tryCount + ", loop=" + loopCounter
               + ", join=" + joinState + "]";
    }
}
