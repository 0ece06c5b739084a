/*
 * Adds the document name and type, the JMS destination and connection alias, and an EDA flag to
 * the base step, and carries them through the IData encoding on top of what BaseStep encodes. The
 * fields have no setters, so after construction only setIData changes them.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * Common part of the events that throw a message or a signal.
 */
public abstract class ThrowEvent extends BaseStep implements IMessageThrow {

    private String docName;
    private String docType;
    private String jmsDestination;
    private String jmsConnectionAlias;
    private boolean usesEDA;

    public String getDocName() {
        return docName;
    }

    public String getDocType() {
        return docType;
    }

    public String getJmsDestination() {
        return jmsDestination;
    }

    public String getJmsConnectionAlias() {
        return jmsConnectionAlias;
    }

    public boolean usesEDA() {
        return usesEDA;
    }

    public IData getIData() {
        IData data = super.getIData();
        IDataCursor cursor = data.getCursor();
        ModelUtils.put(cursor, "docName", docName);
        ModelUtils.put(cursor, "docType", docType);
        ModelUtils.put(cursor, "jmsDestination", jmsDestination);
        ModelUtils.put(cursor, "jmsConnectionAlias", jmsConnectionAlias);
        // The flag is boxed as a Boolean for storage and read back with ModelUtils.getBoolean in
        // setIData.
        ModelUtils.put(cursor, "usesEDA", Boolean.valueOf(usesEDA));
        cursor.destroy();
        return data;
    }

    public void setIData(IData data) {
        // The base fields are read first from the same IData, then this class's keys through a new
        // cursor.
        super.setIData(data);
        IDataCursor cursor = data.getCursor();
        docName = ModelUtils.getString(cursor, "docName", docName);
        docType = ModelUtils.getString(cursor, "docType", docType);
        jmsDestination = ModelUtils.getString(cursor, "jmsDestination", jmsDestination);
        jmsConnectionAlias = ModelUtils.getString(cursor, "jmsConnectionAlias", jmsConnectionAlias);
        usesEDA = ModelUtils.getBoolean(cursor, "usesEDA", usesEDA);
        cursor.destroy();
    }
}
