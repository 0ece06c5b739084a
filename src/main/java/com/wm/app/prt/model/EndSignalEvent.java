package com.wm.app.prt.model;

/**
 * An end event that throws a signal.
 */
public class EndSignalEvent extends ThrowEvent {

    /**
     * Adds no fields; its IData form is that of ThrowEvent.
     */
    public EndSignalEvent() {
    }
}
