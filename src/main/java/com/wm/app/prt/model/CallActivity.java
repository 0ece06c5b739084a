package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * A step that starts an instance of another model (modelId) and continues when it returns. A
 * dynamic call activity takes the models to call from the pipeline (CallActivityModels).
 */
public class CallActivity extends BaseStep implements ISplitStep {

    private String modelId;
    /**
     * When set, the models to call come from the pipeline, not from modelId.
     */
    private boolean dynamic;
    private String inputMappingService;
    private String outputMappingService;

    public CallActivity() {
    }

    public String getModelId() {
        return modelId;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public String getInputMappingService() {
        return inputMappingService;
    }

    public String getOutputMappingService() {
        return outputMappingService;
    }

    /** The called model, unless a subprocess model id is set explicitly. */
    public String getSubprocessModelId() {
        // Only null falls through to modelId; an empty explicit id is returned as it is.
        String id = super.getSubprocessModelId();
        return id != null ? id : modelId;
    }

    public IData getIData() {
        IData data = super.getIData();
        IDataCursor cursor = data.getCursor();
        ModelUtils.put(cursor, "modelId", modelId);
        ModelUtils.put(cursor, "dynamic", Boolean.valueOf(dynamic));
        ModelUtils.put(cursor, "inputMappingService", inputMappingService);
        ModelUtils.put(cursor, "outputMappingService", outputMappingService);
        cursor.destroy();
        return data;
    }

    /**
     * Keys absent from data keep the current values, so this merges into the object rather than
     * resetting it.
     */
    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor cursor = data.getCursor();
        modelId = ModelUtils.getString(cursor, "modelId", modelId);
        // Only "true" in any case sets dynamic; an absent key keeps the current value.
        dynamic = ModelUtils.getBoolean(cursor, "dynamic", dynamic);
        inputMappingService = ModelUtils.getString(cursor, "inputMappingService", inputMappingService);
        outputMappingService = ModelUtils.getString(cursor, "outputMappingService", outputMappingService);
        cursor.destroy();
    }
}
