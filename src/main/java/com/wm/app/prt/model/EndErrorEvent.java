package com.wm.app.prt.model;

/**
 * An end event that ends the path with an error, handing control to the error handling of the process.
 */
public class EndErrorEvent extends BaseStep {

    /**
     * Adds no fields to BaseStep; its IData form is that of BaseStep.
     */
    public EndErrorEvent() {
    }
}
