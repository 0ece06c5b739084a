package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * An inline subprocess: its input half starts a child instance at the start activities (the
 * transitions to the first steps inside it); its output half runs when the child completes.
 * Without mapping services the pipeline passes through.
 */
public class Subprocess extends BaseStep implements ISplitStep {

    /**
     * getStartActivities returns this list itself, so a caller's changes to it are written by the
     * next getIData.
     */
    private List startActivities = new ArrayList();
    private String inputMappingService;
    private String outputMappingService;

    public Subprocess() {
    }

    /** PRTTransitionOutputDefs to the start steps of the inline subprocess. */
    public List getStartActivities() {
        return startActivities;
    }

    public String getInputMappingService() {
        return inputMappingService;
    }

    public String getOutputMappingService() {
        return outputMappingService;
    }

    public IData getIData() {
        IData data = super.getIData();
        IDataCursor cursor = data.getCursor();
        // Written as a PRTTransitionOutputDef array. toArray throws ArrayStoreException if the
        // list holds any other type.
        ModelUtils.put(cursor, "startActivities", startActivities.toArray(new PRTTransitionOutputDef[0]));
        ModelUtils.put(cursor, "inputMappingService", inputMappingService);
        ModelUtils.put(cursor, "outputMappingService", outputMappingService);
        cursor.destroy();
        return data;
    }

    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor cursor = data.getCursor();
        Object[] values = ModelUtils.getArray(cursor, "startActivities");
        // A missing key keeps the current list. A present key replaces the list rather than
        // appending to it, so decoding twice never duplicates entries.
        if (values != null) {
            startActivities = new ArrayList();
            for (int i = 0; i < values.length; i++) {
                startActivities.add(values[i]);
            }
        }
        inputMappingService = ModelUtils.getString(cursor, "inputMappingService", inputMappingService);
        outputMappingService = ModelUtils.getString(cursor, "outputMappingService", outputMappingService);
        cursor.destroy();
    }
}
