package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * An event attached to a step (or to a container, whose hidden start step X_Start is then the
 * real step). Its outputs are taken when it fires; an interrupting one (cancelActivity) also
 * stops the step it is attached to.
 */
public abstract class BoundaryEvent extends BaseStep {

    private String attachedToStepId;
    /**
     * Interrupting unless the IData says otherwise; an absent key keeps this true.
     */
    private boolean cancelActivity = true;

    /** The modelled id of the step or container the event is attached to. */
    public String getAttachedToStepId() {
        return attachedToStepId;
    }

    public boolean isCancelActivity() {
        return cancelActivity;
    }

    public IData getIData() {
        IData data = super.getIData();
        IDataCursor cursor = data.getCursor();
        ModelUtils.put(cursor, "attachedToStepId", attachedToStepId);
        ModelUtils.put(cursor, "cancelActivity", Boolean.valueOf(cancelActivity));
        cursor.destroy();
        return data;
    }

    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor cursor = data.getCursor();
        attachedToStepId = ModelUtils.getString(cursor, "attachedToStepId", attachedToStepId);
        // Any string other than "true" in any case reads as false, so "yes" makes the event
        // non-interrupting.
        cancelActivity = ModelUtils.getBoolean(cursor, "cancelActivity", cancelActivity);
        cursor.destroy();
    }
}
