package com.wm.app.prt.model;

/**
 * The second half POSTTDE_X of a task step: it runs when the task engine reports back.
 */
public class PRTPostTDEStep extends BaseStep {

    /**
     * Adds no fields to BaseStep; its IData form is that of BaseStep.
     */
    public PRTPostTDEStep() {
    }
}
