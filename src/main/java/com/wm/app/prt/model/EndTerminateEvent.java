package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * An end event that ends the whole instance with action "DONE", "CANCEL" or "FAIL"; a failure may
 * be escalated to the parent process.
 */
public class EndTerminateEvent extends BaseStep {

    /**
     * One of "DONE", "CANCEL" or "FAIL". "DONE" stays when the IData has no action key.
     */
    private String action = "DONE";
    private boolean escalateFailure;

    public EndTerminateEvent() {
    }

    public String getAction() {
        return action;
    }

    /**
     * Returned boxed and never null, because the field is a primitive.
     */
    public Boolean getEscalateFailure() {
        return Boolean.valueOf(escalateFailure);
    }

    public IData getIData() {
        IData data = super.getIData();
        IDataCursor cursor = data.getCursor();
        ModelUtils.put(cursor, "action", action);
        ModelUtils.put(cursor, "escalateFailure", Boolean.valueOf(escalateFailure));
        cursor.destroy();
        return data;
    }

    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor cursor = data.getCursor();
        action = ModelUtils.getString(cursor, "action", action);
        // An absent key keeps false; any string other than "true" reads as false.
        escalateFailure = ModelUtils.getBoolean(cursor, "escalateFailure", escalateFailure);
        cursor.destroy();
    }
}
