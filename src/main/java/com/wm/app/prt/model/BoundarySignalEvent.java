package com.wm.app.prt.model;

/**
 * A boundary event that fires when a signal document arrives.
 */
public class BoundarySignalEvent extends CatchBoundaryEvent {

    /**
     * No fields of its own; its IData form is that of CatchBoundaryEvent.
     */
    public BoundarySignalEvent() {
    }
}
