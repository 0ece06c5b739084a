package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * A published document a step receives: document type docType, put into the pipeline as
 * docName, accepted when filter (if any) matches.
 */
public class PRTPublishedDocInputDef implements IDataCodable {

    public String docName;
    public String docType;
    public String filter;

    public PRTPublishedDocInputDef() {
    }

    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        // A null filter is written as a null value and reads back as null.
        ModelUtils.put(cursor, "docName", docName);
        ModelUtils.put(cursor, "docType", docType);
        ModelUtils.put(cursor, "filter", filter);
        cursor.destroy();
        return data;
    }

    /**
     * Absent keys keep the current values. PRTEFormInputDef calls this before it reads its own
     * keys.
     */
    public void setIData(IData data) {
        IDataCursor cursor = data.getCursor();
        docName = ModelUtils.getString(cursor, "docName", docName);
        docType = ModelUtils.getString(cursor, "docType", docType);
        filter = ModelUtils.getString(cursor, "filter", filter);
        cursor.destroy();
    }
}
