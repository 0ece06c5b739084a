package com.wm.app.prt.model;

/**
 * An intermediate event that waits for a signal document (one of its published-document inputs).
 */
public class IntermediateCatchSignalEvent extends BaseStep {

    /**
     * Adds no fields to BaseStep; the signal document is among its inputs.
     */
    public IntermediateCatchSignalEvent() {
    }
}
