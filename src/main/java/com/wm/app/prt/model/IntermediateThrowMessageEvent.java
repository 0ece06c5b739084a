package com.wm.app.prt.model;

/**
 * An intermediate event that throws a message.
 */
public class IntermediateThrowMessageEvent extends ThrowEvent {

    /**
     * Adds no fields; its IData form is that of ThrowEvent.
     */
    public IntermediateThrowMessageEvent() {
    }
}
