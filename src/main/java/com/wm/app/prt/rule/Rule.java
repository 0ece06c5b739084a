package com.wm.app.prt.rule;

import com.wm.app.prt.model.BusinessRuleTask;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * The exchange with the business rules consumer service (wm.businessrules.runtime.consumer:invoke)
 * for a business rule task: its input names the rule (ruleProject, ruleName) and carries the
 * facts, the output of the task's input mapping service, under "input"; its "output" holds the
 * rule's result, returned to the step. A result may carry ProcessData with manualAction.
 */
public final class Rule {

    private Rule() {
    }

    public static IData prepareRuleInput(IData ruleInputData, BusinessRuleTask step) {
        IData in = IDataFactory.create();
        IDataCursor cursor = in.getCursor();
        // These key names must match the input of the consumer service.
        IDataUtil.put(cursor, "ruleProject", step.getRuleProject());
        IDataUtil.put(cursor, "ruleName", step.getRuleName());
        IDataUtil.put(cursor, "input", ruleInputData);
        cursor.destroy();
        return in;
    }

    /** The rule result; a service that returns no "output" document is taken to return its pipeline. */
    public static IData getRuleOutput(IData ruleOutputPipe, BusinessRuleTask step) {
        IDataCursor cursor = ruleOutputPipe.getCursor();
        IData output = IDataUtil.getIData(cursor, "output");
        cursor.destroy();
        // When an "output" document exists, it is returned as is and the rest of the pipeline is
        // ignored.
        if (output != null) {
            return output;
        }
        // The removals act on the result of IDataUtil.clone, not on ruleOutputPipe. They keep the
        // request keys out of the rule result.
        output = IDataUtil.clone(ruleOutputPipe);
        IDataCursor oc = output.getCursor();
        IDataUtil.remove(oc, "ruleProject");
        IDataUtil.remove(oc, "ruleName");
        IDataUtil.remove(oc, "input");
        oc.destroy();
        return output;
    }
}
