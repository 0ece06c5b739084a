package com.wm.app.prt.model;

/**
 * A step that runs in two halves: the input half runs the input mapping service and hands work
 * out (task, rule, child process); the output half runs the output mapping service when the
 * result comes back.
 */
public interface ISplitStep {

    /**
     * Runs in the input half, before the work is handed out.
     */
    String getInputMappingService();

    String getOutputMappingService();
}
