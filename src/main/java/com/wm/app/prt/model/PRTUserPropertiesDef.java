/*
 * Wraps one nested IData of user properties so that it is encoded and decoded under the single key
 * "properties".
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * User-defined properties of a fragment, name to value, as set in the design tool.
 */
public class PRTUserPropertiesDef implements IDataCodable {

    public IData properties;

    public PRTUserPropertiesDef() {
    }

    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        ModelUtils.put(cursor, "properties", properties);
        cursor.destroy();
        return data;
    }

    public void setIData(IData data) {
        IDataCursor cursor = data.getCursor();
        // When the key is absent the previous map is kept; a value that is not an IData makes the
        // cast throw ClassCastException.
        if (cursor.first("properties")) {
            properties = (IData) cursor.getValue();
        }
        cursor.destroy();
    }
}
