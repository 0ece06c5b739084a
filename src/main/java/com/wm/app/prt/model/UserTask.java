package com.wm.app.prt.model;

/**
 * A step that hands work to a person through the task engine and continues when the task is
 * completed.
 */
public class UserTask extends Task implements ISplitStep {

    public UserTask() {
    }
}
