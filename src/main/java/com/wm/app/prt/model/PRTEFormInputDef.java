package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * An e-form a step receives. repoCFG names the content repository configuration the form comes
 * from; friendlyName is the repository lookup key (it may be "csp;..." for a CSP form).
 */
public class PRTEFormInputDef extends PRTPublishedDocInputDef {

    public String friendlyName;
    /** Set when the form is received by a signal start step; see PRTFragmentDef.getEFormIndex. */
    public boolean isSignal;
    private String repoCFG;

    public PRTEFormInputDef() {
    }

    public String getRepoCFG() {
        return repoCFG;
    }

    /**
     * Same as assigning the public field. setIData reads it from "isSignal".
     */
    public void setIsSignal(boolean isSignal) {
        this.isSignal = isSignal;
    }

    public IData getIData() {
        IData data = super.getIData();
        IDataCursor cursor = data.getCursor();
        ModelUtils.put(cursor, "repoCFG", repoCFG);
        ModelUtils.put(cursor, "friendlyName", friendlyName);
        ModelUtils.put(cursor, "isSignal", Boolean.valueOf(isSignal));
        cursor.destroy();
        return data;
    }

    public void setIData(IData data) {
        // The superclass reads docName, docType and filter from the same IData first.
        super.setIData(data);
        IDataCursor cursor = data.getCursor();
        repoCFG = ModelUtils.getString(cursor, "repoCFG", repoCFG);
        friendlyName = ModelUtils.getString(cursor, "friendlyName", friendlyName);
        // Any string other than "true" reads as false; an absent key keeps the current value.
        isSignal = ModelUtils.getBoolean(cursor, "isSignal", isSignal);
        cursor.destroy();
    }
}
