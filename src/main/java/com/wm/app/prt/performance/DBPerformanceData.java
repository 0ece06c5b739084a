/*
 * Extends the timed interval of PerformanceData with a table name and an operation code, and adds
 * them after the inherited keys in the IData encoding and in front of the inherited CSV columns.
 */
package com.wm.app.prt.performance;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Collection;
import java.util.Date;

/**
 * One timed statement against a table. Operation codes: 0 insert, 1 update, 2 select, 3 delete.
 */
public class DBPerformanceData extends PerformanceData {

    static final String[] OPERATIONS = {"Insert", "Update", "Select", "Delete"};

    private String table;
    private int operation;

    public DBPerformanceData() {
    }

    public DBPerformanceData(String table, int operation, Date startTime, Date endTime) {
        super(startTime, endTime);
        this.table = table;
        this.operation = operation;
    }

    public String getTable() {
        return table;
    }

    public int getOperation() {
        return operation;
    }

    public IData getIData() {
        IData data = super.getIData();
        IDataCursor c = data.getCursor();
        // Moving to the last entry makes the two new keys follow the inherited ones instead of
        // preceding them.
        c.last();
        c.insertAfter("table", table);
        c.insertAfter("operation", Integer.valueOf(operation));
        c.destroy();
        return data;
    }

    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor c = data.getCursor();
        table = IDataUtil.getString(c, "table");
        Object op = IDataUtil.get(c, "operation");
        // Parsing the text form accepts a code stored either as an Integer or as a String; a
        // missing key reads as 0, which names Insert.
        operation = op == null ? 0 : Integer.parseInt(op.toString());
        c.destroy();
    }

    public static DBPerformanceData[] toArray(Collection records) {
        return (DBPerformanceData[]) records.toArray(new DBPerformanceData[0]);
    }

    static String operationName(int operation) {
        // Codes outside the table print as their number, so 2 gives "Select" and 7 gives "7".
        return operation >= 0 && operation < OPERATIONS.length ? OPERATIONS[operation] : String.valueOf(operation);
    }

    protected String csvHeader() {
        return "Table,Operation," + super.csvHeader();
    }

    protected String csvRow() {
        return csv(table, operationName(operation)) + "," + super.csvRow();
    }
}
