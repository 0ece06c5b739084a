package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * A step that runs a business rule: the input mapping service builds the rule input, the rule
 * ruleName of project ruleProject is invoked, and the output mapping service takes its result.
 */
public class BusinessRuleTask extends Task implements ISplitStep {

    private String ruleProject;
    private String ruleName;

    public BusinessRuleTask() {
    }

    public String getRuleProject() {
        return ruleProject;
    }

    public String getRuleName() {
        return ruleName;
    }

    /**
     * Adds the two rule keys to the form built by Task.
     */
    public IData getIData() {
        IData data = super.getIData();
        IDataCursor cursor = data.getCursor();
        ModelUtils.put(cursor, "ruleProject", ruleProject);
        ModelUtils.put(cursor, "ruleName", ruleName);
        cursor.destroy();
        return data;
    }

    /**
     * Keys absent from data leave the fields as they were, so a partial IData updates rather than
     * resets. A key present with a null value sets the field to null.
     */
    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor cursor = data.getCursor();
        ruleProject = ModelUtils.getString(cursor, "ruleProject", ruleProject);
        ruleName = ModelUtils.getString(cursor, "ruleName", ruleName);
        cursor.destroy();
    }
}
