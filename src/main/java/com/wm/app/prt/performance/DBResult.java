/*
 * Adds up execution times per operation code for one table, so repeated statements on that table
 * accumulate in four slots.
 */
package com.wm.app.prt.performance;

/**
 * Database execution time of one table, by operation (0 insert, 1 update, 2 select, 3 delete).
 */
public class DBResult {

    private final String table;
    private final long[] times = new long[4];

    public DBResult(String table, int operation, long time) {
        this.table = table;
        addTime(operation, time);
    }

    public void addTime(int operation, long time) {
        // Codes outside 0 to 3 are dropped without notice; for example, DBResult("T", 1, 5)
        // followed by addTime(1, 3) leaves an update time of 8.
        if (operation >= 0 && operation < times.length) {
            times[operation] += time;
        }
    }

    public String getTable() {
        return table;
    }

    public long getInsertTime() {
        return times[0];
    }

    public long getUpdateTime() {
        return times[1];
    }

    public long getSelectTime() {
        return times[2];
    }

    public long getDeleteTime() {
        return times[3];
    }
}
