/*
 * Adds the caught document's name, type and filter to the IData form of a boundary event. getIData
 * extends the map that BoundaryEvent builds, and setIData reads the same three keys after the
 * superclass has read its own.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * Common part of the boundary events that fire on a message or a signal document.
 */
public abstract class CatchBoundaryEvent extends BoundaryEvent implements IMessageCatch {

    private String docName;
    private String docType;
    private String filter;

    public String getDocName() {
        return docName;
    }

    public String getDocType() {
        return docType;
    }

    public String getFilter() {
        return filter;
    }

    public IData getIData() {
        IData data = super.getIData();
        IDataCursor cursor = data.getCursor();
        ModelUtils.put(cursor, "docName", docName);
        ModelUtils.put(cursor, "docType", docType);
        ModelUtils.put(cursor, "filter", filter);
        cursor.destroy();
        return data;
    }

    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor cursor = data.getCursor();
        // A missing key leaves the field as it is, while a key that is present with a null value
        // sets it to null.
        docName = ModelUtils.getString(cursor, "docName", docName);
        docType = ModelUtils.getString(cursor, "docType", docType);
        filter = ModelUtils.getString(cursor, "filter", filter);
        cursor.destroy();
    }
}
