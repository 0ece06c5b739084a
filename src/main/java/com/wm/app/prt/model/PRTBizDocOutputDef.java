package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * A business document the step sends to the document exchange server: the pipeline object
 * docName, of exchange document type docType.
 */
public class PRTBizDocOutputDef extends PRTStepOutputDef {

    public String docName;
    public String docType;

    public PRTBizDocOutputDef() {
    }

    /**
     * Adds its keys to the empty IData made by PRTStepOutputDef.
     */
    public IData getIData() {
        IData data = super.getIData();
        IDataCursor cursor = data.getCursor();
        ModelUtils.put(cursor, "docName", docName);
        ModelUtils.put(cursor, "docType", docType);
        cursor.destroy();
        return data;
    }

    /**
     * PRTStepOutputDef reads nothing, so only docName and docType come from data; absent keys keep
     * their values.
     */
    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor cursor = data.getCursor();
        docName = ModelUtils.getString(cursor, "docName", docName);
        docType = ModelUtils.getString(cursor, "docType", docType);
        cursor.destroy();
    }
}
