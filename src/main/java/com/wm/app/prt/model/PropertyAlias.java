/*
 * Holds the name, document type and path of a property alias and converts them to and from an
 * IData, with one key per field named like the field.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * A named process property taken from documents of type docType at path.
 */
public class PropertyAlias implements IDataCodable {

    public String name;
    public String docType;
    public String path;

    public PropertyAlias() {
    }

    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        ModelUtils.put(cursor, "name", name);
        ModelUtils.put(cursor, "docType", docType);
        ModelUtils.put(cursor, "path", path);
        cursor.destroy();
        return data;
    }

    /**
     * Reads the three keys with the same names getIData writes, so the output of one object can be
     * decoded into another.
     */
    public void setIData(IData data) {
        IDataCursor cursor = data.getCursor();
        name = ModelUtils.getString(cursor, "name", name);
        docType = ModelUtils.getString(cursor, "docType", docType);
        path = ModelUtils.getString(cursor, "path", path);
        cursor.destroy();
    }
}
