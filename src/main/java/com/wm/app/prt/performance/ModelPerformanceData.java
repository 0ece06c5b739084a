/*
 * Extends the timed interval of PerformanceData with a process instance id and a model identifier.
 * PerformanceCollector stores start-only, end-only and complete records of this type for instances
 * and their CPU bursts. The extra fields follow the inherited ones in the IData encoding and
 * precede them in CSV rows.
 */
package com.wm.app.prt.performance;

import com.wm.app.prt.model.ModelIdentifier;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Collection;
import java.util.Date;

/**
 * A timed interval of one process instance: its wall-clock life, or one burst of processing.
 */
public class ModelPerformanceData extends PerformanceData {

    private String pid;
    private ModelIdentifier modelIdentifier;

    public ModelPerformanceData() {
    }

    public ModelPerformanceData(String pid, ModelIdentifier modelIdentifier, Date startTime, Date endTime) {
        super(startTime, endTime);
        this.pid = pid;
        this.modelIdentifier = modelIdentifier;
    }

    public String getPid() {
        return pid;
    }

    public ModelIdentifier getModelIdentifier() {
        return modelIdentifier;
    }

    public IData getIData() {
        IData data = super.getIData();
        IDataCursor c = data.getCursor();
        // Moving to the end makes pid and the two model keys follow the inherited keys.
        c.last();
        c.insertAfter("pid", pid);
        c.insertAfter("modelId", modelIdentifier == null ? null : modelIdentifier.getModelId());
        c.insertAfter("modelVersion", modelIdentifier == null ? null : modelIdentifier.getModelVersion());
        c.destroy();
        return data;
    }

    public void setIData(IData data) {
        super.setIData(data);
        IDataCursor c = data.getCursor();
        pid = IDataUtil.getString(c, "pid");
        String modelId = IDataUtil.getString(c, "modelId");
        String modelVersion = IDataUtil.getString(c, "modelVersion");
        // No identifier is made when both parts are missing, so a record encoded with a null
        // identifier decodes back to null.
        modelIdentifier = (modelId == null && modelVersion == null) ? null : new ModelIdentifier(modelId, modelVersion);
        c.destroy();
    }

    public static ModelPerformanceData[] toArray(Collection records) {
        return (ModelPerformanceData[]) records.toArray(new ModelPerformanceData[0]);
    }

    protected String csvHeader() {
        return "Process Instance ID,Model ID,Model Version," + super.csvHeader();
    }

    protected String csvRow() {
        // A null identifier puts null into both model columns, and the three columns here must
        // stay in the order csvHeader adds them.
        return csv(pid, modelIdentifier == null ? null : modelIdentifier.getModelId(),
                   modelIdentifier == null ? null : modelIdentifier.getModelVersion()) + "," + super.csvRow();
    }
}
