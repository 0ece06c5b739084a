/*
 * Records the quality-of-service settings that one server applied to one model, each held as text
 * so that a setting which could not be read is simply null. EnvironmentCollector builds it, and
 * getIData and setIData round-trip it with the identifier split into modelId and modelVersion.
 * format shows only the five settings under display labels, and exportToCSV writes a list of them
 * as one CSV file through PerformanceData.
 */
package com.wm.app.prt.performance;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * How one server ran one model during a collection: its quality-of-service settings.
 */
public class ModelEnvironment implements IDataCodable {

    private ModelIdentifier modelIdentifier;
    private String serverId;
    /**
     * The five settings hold the String.valueOf form of the QoS values, such as "true", or null
     * when they were not read.
     */
    private String volatileTracking;
    private String volatileTransitions;
    private String optimizeLocally;
    private String loggingLevel;
    private String logTransitions;

    public ModelEnvironment() {
    }

    public ModelEnvironment(ModelIdentifier modelIdentifier, String serverId, String volatileTracking, String volatileTransitions,
                            String optimizeLocally, String loggingLevel, String logTransitions) {
        this.modelIdentifier = modelIdentifier;
        this.serverId = serverId;
        this.volatileTracking = volatileTracking;
        this.volatileTransitions = volatileTransitions;
        this.optimizeLocally = optimizeLocally;
        this.loggingLevel = loggingLevel;
        this.logTransitions = logTransitions;
    }

    public ModelIdentifier getModelIdentifier() {
        return modelIdentifier;
    }

    /** Key of the server that reported this environment. */
    public String getServerId() {
        return serverId;
    }

    public IData format() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        // Only the five settings go into the display, in this order, each placed after the
        // previous entry.
        c.insertAfter("Volatile Tracking", volatileTracking);
        c.insertAfter("Volatile Transitions", volatileTransitions);
        c.insertAfter("Optimize Locally", optimizeLocally);
        c.insertAfter("Logging Level", loggingLevel);
        c.insertAfter("Log Transitions", logTransitions);
        c.destroy();
        return data;
    }

    public IData getIData() {
        return IDataFactory.create(new Object[][]{
                {"modelId", modelIdentifier == null ? null : modelIdentifier.getModelId()},
                {"modelVersion", modelIdentifier == null ? null : modelIdentifier.getModelVersion()},
                {"serverId", serverId}, {"volatileTracking", volatileTracking},
                {"volatileTransitions", volatileTransitions}, {"optimizeLocally", optimizeLocally},
                {"loggingLevel", loggingLevel}, {"logTransitions", logTransitions}});
    }

    public void setIData(IData data) {
        IDataCursor c = data.getCursor();
        // A ModelIdentifier is always built, even when both keys are missing, so
        // getModelIdentifier does not return null after decoding.
        modelIdentifier = new ModelIdentifier(IDataUtil.getString(c, "modelId"), IDataUtil.getString(c, "modelVersion"));
        // Fields missing from the input become null and replace any earlier values.
        serverId = IDataUtil.getString(c, "serverId");
        volatileTracking = IDataUtil.getString(c, "volatileTracking");
        volatileTransitions = IDataUtil.getString(c, "volatileTransitions");
        optimizeLocally = IDataUtil.getString(c, "optimizeLocally");
        loggingLevel = IDataUtil.getString(c, "loggingLevel");
        logTransitions = IDataUtil.getString(c, "logTransitions");
        c.destroy();
    }

    public static void exportToCSV(String fileName, String baseDir, List envs) throws ProcessException, IOException {
        StringBuilder rows = new StringBuilder();
        Iterator iter = envs.iterator();
        while (iter.hasNext()) {
            ModelEnvironment e = (ModelEnvironment) iter.next();
            // Each entry must carry a model identifier, as every decoded one does, because its
            // parts are read without a null check.
            rows.append(PerformanceData.csv(e.modelIdentifier.getModelId(), e.modelIdentifier.getModelVersion(), e.serverId,
                    e.volatileTracking, e.volatileTransitions, e.optimizeLocally, e.loggingLevel, e.logTransitions)).append('\n');
        }
        // The eight header columns follow the order of the csv arguments above, so changing one
        // means changing the other.
        PerformanceData.writeCSV(fileName, baseDir,
                "Model ID,Model Version,Server,Volatile Tracking,Volatile Transitions,Optimize Locally,Logging Level,Log Transitions", rows.toString());
    }
}
