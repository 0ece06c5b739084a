package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * The launching half PRESUB_X of the referenced-subprocess step X: its published-document
 * outputs start the child processes, whose replies (document types returnDocs) are received by X.
 * A dynamic one takes the models to start from the pipeline (SubprocessModels).
 */
public class SubprocessStepDef extends BaseStep {

    /**
     * The document types of the replies the child processes send back to X.
     */
    public String[] returnDocs;
    /**
     * Private and without a setter, so within this class only setIData can change it.
     */
    private boolean dynamic;

    public SubprocessStepDef() {
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public IData getIData() {
        IData data = super.getIData();
        IDataCursor cursor = data.getCursor();
        ModelUtils.put(cursor, "returnDocs", returnDocs);
        // Stored boxed because IData holds objects. setIData reads it back with getBoolean.
        ModelUtils.put(cursor, "dynamic", Boolean.valueOf(dynamic));
        cursor.destroy();
        return data;
    }

    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor cursor = data.getCursor();
        returnDocs = ModelUtils.getArray(cursor, "returnDocs", String[].class, returnDocs);
        dynamic = ModelUtils.getBoolean(cursor, "dynamic", dynamic);
        cursor.destroy();
    }
}
