package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * A gateway: its outputs are conditional transitions. The default transition (not among the
 * outputs) is taken when no output is taken, and is a dead path otherwise.
 */
public abstract class Gateway extends BaseStep {

    private PRTTransitionOutputDef defaultTransition;

    public PRTTransitionOutputDef getDefaultTransition() {
        return defaultTransition;
    }

    public IData getIData() {
        IData data = super.getIData();
        IDataCursor cursor = data.getCursor();
        // Stored as the object itself, because put only turns booleans and numbers into strings.
        ModelUtils.put(cursor, "defaultTransition", defaultTransition);
        cursor.destroy();
        return data;
    }

    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor cursor = data.getCursor();
        // Any other value type throws ClassCastException. A null value clears the default; an
        // absent key keeps it.
        if (cursor.first("defaultTransition")) {
            defaultTransition = (PRTTransitionOutputDef) cursor.getValue();
        }
        cursor.destroy();
    }
}
