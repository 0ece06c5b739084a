package com.wm.app.prt.model;

/**
 * A start event without a trigger: the instance is started by a call, the whole pipeline being its content.
 */
public class StartNoneEvent extends BaseStep {

    /**
     * Adds no fields and overrides nothing, so it encodes exactly as BaseStep does.
     */
    public StartNoneEvent() {
    }
}
