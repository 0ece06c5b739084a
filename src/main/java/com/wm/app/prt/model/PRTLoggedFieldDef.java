package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * A field written to the custom audit data of a step: the pipeline value at path, recorded under
 * name with type (for example "string", "number", "date").
 */
public class PRTLoggedFieldDef implements IDataCodable {

    public String name;
    public String path;
    public String type;

    public PRTLoggedFieldDef() {
    }

    /**
     * A fresh IData holding only name, path and type.
     */
    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        ModelUtils.put(cursor, "name", name);
        ModelUtils.put(cursor, "path", path);
        ModelUtils.put(cursor, "type", type);
        cursor.destroy();
        return data;
    }

    /**
     * Absent keys keep the current values. type is read as a plain string and is not checked
     * against any list.
     */
    public void setIData(IData data) {
        IDataCursor cursor = data.getCursor();
        name = ModelUtils.getString(cursor, "name", name);
        path = ModelUtils.getString(cursor, "path", path);
        type = ModelUtils.getString(cursor, "type", type);
        cursor.destroy();
    }
}
