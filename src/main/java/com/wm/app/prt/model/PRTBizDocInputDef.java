/*
 * Holds how one received business document is described, and moves that description to and from
 * IData for storage. getIData builds a new map from scratch on each call, with eight keys.
 * setIData reads the same keys back, so the two methods must keep matching key names.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * A business document a step receives from the document exchange server: exchange document type
 * id docType, put into the pipeline as docName. The sender and receiver roles name the partners;
 * senderFields, receiverFields and attribs name the envelope fields and attributes copied into
 * the event.
 */
public class PRTBizDocInputDef implements IDataCodable {

    public String docType;
    public String filter;
    private String docName;
    private String senderRole;
    private String receiverRole;
    private String[] senderFields;
    private String[] receiverFields;
    private String[] attribs;

    public PRTBizDocInputDef() {
    }

    /**
     * The getters hand out the stored arrays themselves, so a caller that changes one changes this
     * definition.
     */
    public String getDocName() {
        return docName;
    }

    public String getSenderRole() {
        return senderRole;
    }

    public String getReceiverRole() {
        return receiverRole;
    }

    public String[] getSenderFields() {
        return senderFields;
    }

    public String[] getReceiverFields() {
        return receiverFields;
    }

    public String[] getAttribs() {
        return attribs;
    }

    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        ModelUtils.put(cursor, "docType", docType);
        ModelUtils.put(cursor, "filter", filter);
        ModelUtils.put(cursor, "docName", docName);
        ModelUtils.put(cursor, "senderRole", senderRole);
        ModelUtils.put(cursor, "receiverRole", receiverRole);
        // The arrays are neither Boolean nor Number, so put stores them as they are rather than as
        // strings.
        ModelUtils.put(cursor, "senderFields", senderFields);
        ModelUtils.put(cursor, "receiverFields", receiverFields);
        ModelUtils.put(cursor, "attribs", attribs);
        cursor.destroy();
        return data;
    }

    public void setIData(IData data) {
        // There is no superclass state to read. Each absent key keeps the field's current value,
        // so calling this on an object already in use merges the new values into the old ones.
        IDataCursor cursor = data.getCursor();
        docType = ModelUtils.getString(cursor, "docType", docType);
        filter = ModelUtils.getString(cursor, "filter", filter);
        docName = ModelUtils.getString(cursor, "docName", docName);
        senderRole = ModelUtils.getString(cursor, "senderRole", senderRole);
        receiverRole = ModelUtils.getString(cursor, "receiverRole", receiverRole);
        // getArray copies the stored Object[] into a new String[]. If the value is absent or is
        // not an array, the current array is kept. An element that is not a String makes
        // Arrays.copyOf throw ArrayStoreException.
        senderFields = ModelUtils.getArray(cursor, "senderFields", String[].class, senderFields);
        receiverFields = ModelUtils.getArray(cursor, "receiverFields", String[].class, receiverFields);
        attribs = ModelUtils.getArray(cursor, "attribs", String[].class, attribs);
        cursor.destroy();
    }
}
