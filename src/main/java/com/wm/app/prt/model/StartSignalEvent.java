package com.wm.app.prt.model;

/**
 * A start event that starts an instance when a signal document (one of its published-document inputs) arrives.
 */
public class StartSignalEvent extends BaseStep {

    /**
     * Adds no fields and overrides nothing, so it encodes exactly as BaseStep does.
     */
    public StartSignalEvent() {
    }
}
