package com.wm.app.prt.model;

/**
 * A start event that starts an instance when a message document (one of its published-document inputs) arrives.
 */
public class StartMessageEvent extends BaseStep {

    /**
     * Adds no fields and overrides nothing, so it encodes exactly as BaseStep does.
     */
    public StartMessageEvent() {
    }
}
