package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * One field of case data for a case user task: fieldName is the pipeline path of the value,
 * fieldValue the name of the case field.
 */
public class CaseDataField implements IDataCodable {

    private String fieldName;
    private String fieldValue;

    public CaseDataField() {
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    /**
     * A fresh IData holding only these two keys, since there is no superclass form to extend.
     */
    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        ModelUtils.put(cursor, "fieldName", fieldName);
        ModelUtils.put(cursor, "fieldValue", fieldValue);
        cursor.destroy();
        return data;
    }

    /**
     * Absent keys keep the old values; a key present with a null value clears the field.
     */
    public void setIData(IData data) {
        IDataCursor cursor = data.getCursor();
        fieldName = ModelUtils.getString(cursor, "fieldName", fieldName);
        fieldValue = ModelUtils.getString(cursor, "fieldValue", fieldValue);
        cursor.destroy();
    }
}
