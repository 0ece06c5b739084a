package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * A step that receives a dead-path transition (a transition without pipeline) from the source
 * step when the transition that leads to it is not taken.
 */
public class PRTDeadPathTargetDef implements IDataCodable {

    private String sourceStepId;
    private String targetStepId;
    private String targetServerId;

    public PRTDeadPathTargetDef() {
    }

    /**
     * The step whose transition, when it is not taken, causes the dead path.
     */
    public String getSourceStepId() {
        return sourceStepId;
    }

    public String getTargetStepId() {
        return targetStepId;
    }

    /** Id of the fragment that holds the target step. */
    public String getTargetServerId() {
        return targetServerId;
    }

    /**
     * A fresh IData holding only the three ids.
     */
    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        ModelUtils.put(cursor, "sourceStepId", sourceStepId);
        ModelUtils.put(cursor, "targetStepId", targetStepId);
        ModelUtils.put(cursor, "targetServerId", targetServerId);
        cursor.destroy();
        return data;
    }

    /**
     * Absent keys keep the current values; a key present with a null value sets that field to
     * null.
     */
    public void setIData(IData data) {
        IDataCursor cursor = data.getCursor();
        sourceStepId = ModelUtils.getString(cursor, "sourceStepId", sourceStepId);
        targetStepId = ModelUtils.getString(cursor, "targetStepId", targetStepId);
        targetServerId = ModelUtils.getString(cursor, "targetServerId", targetServerId);
        cursor.destroy();
    }
}
