package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * A pipeline value carried in the step events: the value at path (a pipeline path such as
 * "order/total") reported under name.
 */
public class LoggedDocument implements IDataCodable {

    public String name;
    public String path;

    public LoggedDocument() {
    }

    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        // Written as a fresh IData holding only these two keys.
        ModelUtils.put(cursor, "name", name);
        ModelUtils.put(cursor, "path", path);
        cursor.destroy();
        return data;
    }

    /**
     * Keys missing from data leave name and path unchanged.
     */
    public void setIData(IData data) {
        IDataCursor cursor = data.getCursor();
        name = ModelUtils.getString(cursor, "name", name);
        path = ModelUtils.getString(cursor, "path", path);
        cursor.destroy();
    }
}
