package com.wm.app.prt.model;

/**
 * An intermediate event that throws a signal.
 */
public class IntermediateThrowSignalEvent extends ThrowEvent {

    /**
     * Adds no fields; its IData form is that of ThrowEvent.
     */
    public IntermediateThrowSignalEvent() {
    }
}
