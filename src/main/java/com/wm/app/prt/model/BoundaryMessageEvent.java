package com.wm.app.prt.model;

/**
 * A boundary event that fires when a message document arrives.
 */
public class BoundaryMessageEvent extends CatchBoundaryEvent {

    /**
     * No fields of its own; its IData form is that of CatchBoundaryEvent.
     */
    public BoundaryMessageEvent() {
    }
}
