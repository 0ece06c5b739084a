/*
 * Describes a document that a step publishes, and round-trips it through IData. The keys are added
 * to the empty map that PRTStepOutputDef creates. setIData lets that base read first and then
 * reads the six keys written here.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * A document the step publishes: the pipeline document docName, sent as type docType. It may
 * start a subprocess (subprocessModelID) or answer a web service request (the reply to the
 * request document sourceDocName).
 */
public class PRTPublishedDocOutputDef extends PRTStepOutputDef {

    public String docName;
    public String docType;
    public boolean isSubprocessInvoke;
    public boolean isWebserviceReply;
    public String sourceDocName;
    public String subprocessModelID;

    public PRTPublishedDocOutputDef() {
    }

    public IData getIData() {
        IData data = super.getIData();
        IDataCursor cursor = data.getCursor();
        ModelUtils.put(cursor, "docName", docName);
        ModelUtils.put(cursor, "docType", docType);
        // put turns the flags into the strings "true" and "false".
        ModelUtils.put(cursor, "isSubprocessInvoke", Boolean.valueOf(isSubprocessInvoke));
        ModelUtils.put(cursor, "isWebserviceReply", Boolean.valueOf(isWebserviceReply));
        ModelUtils.put(cursor, "sourceDocName", sourceDocName);
        ModelUtils.put(cursor, "subprocessModelID", subprocessModelID);
        cursor.destroy();
        return data;
    }

    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor cursor = data.getCursor();
        docName = ModelUtils.getString(cursor, "docName", docName);
        docType = ModelUtils.getString(cursor, "docType", docType);
        // getBoolean accepts either a Boolean or a string. A string is trimmed and then parsed, so
        // " TRUE " gives true and "yes" gives false. An absent key keeps the current flag.
        isSubprocessInvoke = ModelUtils.getBoolean(cursor, "isSubprocessInvoke", isSubprocessInvoke);
        isWebserviceReply = ModelUtils.getBoolean(cursor, "isWebserviceReply", isWebserviceReply);
        sourceDocName = ModelUtils.getString(cursor, "sourceDocName", sourceDocName);
        subprocessModelID = ModelUtils.getString(cursor, "subprocessModelID", subprocessModelID);
        cursor.destroy();
    }
}
