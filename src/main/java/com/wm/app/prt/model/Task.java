package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * A step whose work is done outside the engine (a user task, a business rule): the input mapping
 * service prepares the data handed out, the output mapping service takes the result back.
 */
public abstract class Task extends BaseStep {

    private String inputMappingService;
    private String outputMappingService;

    public Task() {
    }

    public String getInputMappingService() {
        return inputMappingService;
    }

    /**
     * Unlike Subprocess, both mapping service names have setters, so they can be changed after
     * decoding. getIData writes whatever is current.
     */
    public void setInputMappingService(String inputMappingService) {
        this.inputMappingService = inputMappingService;
    }

    public String getOutputMappingService() {
        return outputMappingService;
    }

    public void setOutputMappingService(String outputMappingService) {
        this.outputMappingService = outputMappingService;
    }

    public IData getIData() {
        // Builds on BaseStep's encoding, so these two keys must not clash with the base keys.
        // setIData reads them back in the same order.
        IData data = super.getIData();
        IDataCursor cursor = data.getCursor();
        ModelUtils.put(cursor, "inputMappingService", inputMappingService);
        ModelUtils.put(cursor, "outputMappingService", outputMappingService);
        cursor.destroy();
        return data;
    }

    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor cursor = data.getCursor();
        inputMappingService = ModelUtils.getString(cursor, "inputMappingService", inputMappingService);
        outputMappingService = ModelUtils.getString(cursor, "outputMappingService", outputMappingService);
        cursor.destroy();
    }
}
