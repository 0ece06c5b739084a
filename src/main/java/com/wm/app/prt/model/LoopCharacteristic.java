package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * Loop settings of a step or container: the body repeats while condition (an expression on the
 * pipeline) is true, at most maximum times (0 = no limit). With testBefore the condition is also
 * tested when the loop is entered, so the body may run zero times.
 */
public class LoopCharacteristic implements IDataCodable {

    public String condition;
    /**
     * 0 means no limit, and 0 is also the value of a new instance.
     */
    public int maximum;
    public boolean testBefore;

    public LoopCharacteristic() {
    }

    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        ModelUtils.put(cursor, "condition", condition);
        ModelUtils.put(cursor, "maximum", Integer.valueOf(maximum));
        ModelUtils.put(cursor, "testBefore", Boolean.valueOf(testBefore));
        cursor.destroy();
        return data;
    }

    public void setIData(IData data) {
        IDataCursor cursor = data.getCursor();
        condition = ModelUtils.getString(cursor, "condition", condition);
        // A blank or absent value keeps the current maximum. Text that is not a whole number, for
        // example "2.5", throws NumberFormatException.
        maximum = ModelUtils.getInt(cursor, "maximum", maximum);
        testBefore = ModelUtils.getBoolean(cursor, "testBefore", testBefore);
        cursor.destroy();
    }
}
