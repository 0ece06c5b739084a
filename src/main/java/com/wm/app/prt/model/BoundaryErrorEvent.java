package com.wm.app.prt.model;

/**
 * A boundary event that fires when the step it is attached to fails.
 */
public class BoundaryErrorEvent extends BoundaryEvent {

    /**
     * Adds nothing to BoundaryEvent; only the type marks this as the error event.
     */
    public BoundaryErrorEvent() {
    }
}
