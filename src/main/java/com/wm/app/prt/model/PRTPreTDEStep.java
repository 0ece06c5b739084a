package com.wm.app.prt.model;

/**
 * The first half PRETDE_X of a task step: it hands the task to the task engine.
 */
public class PRTPreTDEStep extends BaseStep {

    /**
     * Adds no fields to BaseStep; its IData form is that of BaseStep.
     */
    public PRTPreTDEStep() {
    }
}
