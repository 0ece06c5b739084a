/*
 * Adds a step id and step iteration to the inherited model timing record, and carries both through
 * the IData encoding and the CSV export, after the inherited keys and before the inherited
 * columns.
 */
package com.wm.app.prt.performance;

import com.wm.app.prt.model.ModelIdentifier;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Collection;
import java.util.Date;

/**
 * A timed interval of one step iteration of a process instance: the step as a whole, its
 * business logic, or a transition (then the sid is "source-target").
 */
public class StepPerformanceData extends ModelPerformanceData {

    private String sid;
    private Integer sidIter;

    public StepPerformanceData() {
    }

    public StepPerformanceData(String pid, String sid, Integer sidIter, ModelIdentifier modelIdentifier, Date startTime, Date endTime) {
        super(pid, modelIdentifier, startTime, endTime);
        this.sid = sid;
        this.sidIter = sidIter;
    }

    public String getSid() {
        return sid;
    }

    public Integer getSidIter() {
        return sidIter;
    }

    public IData getIData() {
        IData data = super.getIData();
        IDataCursor c = data.getCursor();
        // Moving the cursor to the last key makes sid and sidIter follow every key the superclass
        // wrote.
        c.last();
        c.insertAfter("sid", sid);
        c.insertAfter("sidIter", sidIter);
        c.destroy();
        return data;
    }

    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor c = data.getCursor();
        sid = IDataUtil.getString(c, "sid");
        Object iter = IDataUtil.get(c, "sidIter");
        // Any stored value whose text is a whole number is accepted, such as Integer 3 or String
        // "3"; a missing key leaves sidIter null.
        sidIter = iter == null ? null : Integer.valueOf(iter.toString());
        c.destroy();
    }

    public static StepPerformanceData[] toArray(Collection records) {
        return (StepPerformanceData[]) records.toArray(new StepPerformanceData[0]);
    }

    protected String csvHeader() {
        return "Step ID,Step Iteration," + super.csvHeader();
    }

    protected String csvRow() {
        // The step columns come first, as in csvHeader; a sid "a,b" with iteration 2 starts the
        // line as "a,b" in quotes, then 2.
        return csv(sid, sidIter) + "," + super.csvRow();
    }
}
