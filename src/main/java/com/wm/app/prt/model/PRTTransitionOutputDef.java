package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * A transition to a step, in this fragment or in the fragment named by targetServerId.
 * <p>
 * type: 1 = container-level transition (pipeline rebuilt from the container start step, logged
 * against the container), 3 = process-wide error transition, 4 = logged against the container,
 * any other value = ordinary transition. A null condition is always true.
 */
public class PRTTransitionOutputDef extends PRTStepOutputDef {

    public String targetStepId;
    /** Id of the fragment that holds the target step. */
    public String targetServerId;
    /**
     * 0 in a new instance, which makes it an ordinary transition.
     */
    public int type;
    public String condition;
    public String destination;
    /** Steps told of a dead path when this transition is not taken; null when none. */
    public PRTDeadPathTargetDef[] deadPathTargets;
    /** Pipeline keys carried over the transition; null or empty carries the whole pipeline. */
    public String[] pipeKeys;

    public PRTTransitionOutputDef() {
    }

    public IData getIData() {
        IData data = super.getIData();
        IDataCursor cursor = data.getCursor();
        ModelUtils.put(cursor, "targetStepId", targetStepId);
        ModelUtils.put(cursor, "targetServerId", targetServerId);
        // Written as a decimal string, for example "3"; getInt also accepts Number values.
        ModelUtils.put(cursor, "type", Integer.valueOf(type));
        ModelUtils.put(cursor, "condition", condition);
        ModelUtils.put(cursor, "destination", destination);
        // The array is put as it is, so its elements stay PRTDeadPathTargetDef objects.
        ModelUtils.put(cursor, "deadPathTargets", deadPathTargets);
        ModelUtils.put(cursor, "pipeKeys", pipeKeys);
        cursor.destroy();
        return data;
    }

    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor cursor = data.getCursor();
        targetStepId = ModelUtils.getString(cursor, "targetStepId", targetStepId);
        targetServerId = ModelUtils.getString(cursor, "targetServerId", targetServerId);
        // A blank or absent type keeps the current value.
        type = ModelUtils.getInt(cursor, "type", type);
        condition = ModelUtils.getString(cursor, "condition", condition);
        destination = ModelUtils.getString(cursor, "destination", destination);
        // Elements must be PRTDeadPathTargetDef objects; IData elements throw ArrayStoreException.
        // A null value keeps the current array.
        deadPathTargets = ModelUtils.getArray(cursor, "deadPathTargets", PRTDeadPathTargetDef[].class, deadPathTargets);
        pipeKeys = ModelUtils.getArray(cursor, "pipeKeys", String[].class, pipeKeys);
        cursor.destroy();
    }
}
