/*
 * Holds a partner link's name and role and moves both to and from an IData, under the keys "name"
 * and "role", through ModelUtils.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * A named link to a partner of the process, with the role the partner plays.
 */
public class PartnerLink implements IDataCodable {

    public String name;
    public String role;

    public PartnerLink() {
    }

    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        ModelUtils.put(cursor, "name", name);
        ModelUtils.put(cursor, "role", role);
        // The cursor is released before the IData is returned, and every call to getIData builds a
        // new IData.
        cursor.destroy();
        return data;
    }

    public void setIData(IData data) {
        IDataCursor cursor = data.getCursor();
        name = ModelUtils.getString(cursor, "name", name);
        role = ModelUtils.getString(cursor, "role", role);
        cursor.destroy();
    }
}
