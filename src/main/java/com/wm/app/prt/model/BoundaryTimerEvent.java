package com.wm.app.prt.model;

/**
 * A boundary event that fires when its timer expires while the attached step runs. The timer
 * comes from the step timeout settings of this event (getStepTimeoutType, getStepTimeoutMs,
 * getStepTimeoutExpression, getStepTimeoutBusiness).
 */
public class BoundaryTimerEvent extends BoundaryEvent {

    /**
     * No fields of its own; its IData form is that of BoundaryEvent.
     */
    public BoundaryTimerEvent() {
    }
}
