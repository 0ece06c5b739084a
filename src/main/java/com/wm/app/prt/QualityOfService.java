package com.wm.app.prt;

import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.ModelUtils;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.Storage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Runtime settings of one model version: audit logging level, event logging level, transition
 * logging, volatile (in-memory) tracking and transitions, local optimization and the steps whose
 * pipeline is kept for resubmission. Read from the process definition rows, from the fragment for
 * models of older tools, or from a wm.prt.model:QoSChange document.
 */
public class QualityOfService {

    private ModelIdentifier modelIdentifier;
    private boolean defaultValues;
    private int loggingLevel;
    private int eventLoggingLevel;
    private boolean logTransitions;
    private boolean volatileTracking;
    private boolean volatileTransitions;
    private boolean optimizeLocally;
    /** Ids of the steps whose pipeline is kept for resubmission, separated by spaces. */
    private String enableResubmissionString;
    private Set resubmissionSteps = new HashSet();
    /** First invalid entry of a QoSChange document, reported by validateInContext. */
    private String invalidKey;
    private String invalidValue;

    /** Default settings, for no model. */
    public QualityOfService() {
        // Levels stay 0, flags false and there is no model identifier.
        this.defaultValues = true;
    }

    public QualityOfService(ModelIdentifier modelIdentifier) {
        this.modelIdentifier = modelIdentifier;
    }

    /**
     * From a wm.prt.model:QoSChange document; values are strings. Flags the document does not
     * carry keep the values stored for the model.
     */
    public QualityOfService(IData qosChange) throws ProcessException {
        IDataCursor cursor = qosChange.getCursor();
        modelIdentifier = new ModelIdentifier(IDataUtil.getString(cursor, "ModelID"),
                                              IDataUtil.getString(cursor, "ModelVersion"));
        // If any of the three flags is absent, all three are first taken from the stored settings,
        // and only then is storage read. The lines below overwrite the flags the document does
        // carry.
        if (!cursor.first("VolatileTracking") || !cursor.first("VolatileTransitions")
            || !cursor.first("OptimizeLocally")) {
            QualityOfService stored = Storage.getModelQoS(modelIdentifier);
            volatileTracking = stored.volatileTracking;
            volatileTransitions = stored.volatileTransitions;
            optimizeLocally = stored.optimizeLocally;
        }
        // A missing level gives 0. LoggingLevel must lie in 0 to 5; EventLoggingLevel only must
        // not be negative.
        loggingLevel = level(cursor, "LoggingLevel", 5);
        eventLoggingLevel = level(cursor, "EventLoggingLevel", Integer.MAX_VALUE);
        // LogTransitions has no stored fallback, so an absent value means false.
        logTransitions = ModelUtils.getBoolean(cursor, "LogTransitions", logTransitions);
        volatileTracking = ModelUtils.getBoolean(cursor, "VolatileTracking", volatileTracking);
        volatileTransitions = ModelUtils.getBoolean(cursor, "VolatileTransitions", volatileTransitions);
        optimizeLocally = ModelUtils.getBoolean(cursor, "OptimizeLocally", optimizeLocally);
        IData[] steps = IDataUtil.getIDataArray(cursor, "EnableResubmission");
        // Destroyed only after the last read of a top-level entry.
        cursor.destroy();
        StringBuffer resub = new StringBuffer();
        for (int i = 0; steps != null && i < steps.length; i++) {
            IDataCursor stepCursor = steps[i].getCursor();
            String stepId = IDataUtil.getString(stepCursor, "StepID");
            String value = IDataUtil.getString(stepCursor, "EnableResubmissionValue");
            stepCursor.destroy();
            // Only a value that parses as true (case ignored) keeps the step. A null value counts
            // as false.
            if (stepId != null && Boolean.parseBoolean(value)) {
                resub.append(stepId).append(' ');
            }
        }
        // For example, steps A true, B false and C true give "A C".
        setEnableResubmissionString(resub.toString().trim());
    }

    private int level(IDataCursor cursor, String key, int max) {
        String value = IDataUtil.getString(cursor, key);
        if (value == null) {
            return 0;
        }
        try {
            int level = Integer.parseInt(value.trim());
            if (level >= 0 && level <= max) {
                return level;
            }
        } catch (NumberFormatException e) {
            // reported by validateInContext
        }
        // Only the first invalid entry is kept and the level still becomes 0, so construction does
        // not fail on it.
        if (invalidKey == null) {
            invalidKey = key;
            invalidValue = value;
        }
        return 0;
    }

    /**
     * The settings of a model whose definition rows do not carry them (older tools): taken from
     * the deployed fragment. A fragment that logs its pipeline keeps it for every step.
     */
    public static QualityOfService getQoSFromFrag(PRTFragmentDef frag) {
        QualityOfService qos = new QualityOfService(frag.getModelIdentifier());
        qos.loggingLevel = frag.logLevel;
        qos.eventLoggingLevel = frag.eventLoggingLevel;
        qos.logTransitions = frag.logTransitions;
        // Volatile tracking needs a single-server fragment on a node that is not in a cluster.
        qos.volatileTracking = frag.volatileTracking && frag.singleServer && !Storage.isInCluster;
        qos.volatileTransitions = frag.volPTE;
        qos.optimizeLocally = frag.synch;
        // Ids come from the fragment and from the indexer, joined in set order. Duplicates
        // collapse.
        if (frag.logpipe) {
            Set<String> ids = new HashSet<String>();
            if (frag.steps != null) {
                ids.addAll(frag.listStepIds());
            }
            ids.addAll(ModelIndexer.getStepIds(frag.getModelIdentifier()));
            qos.setEnableResubmissionString(String.join(" ", ids));
        }
        return qos;
    }

    /** Rejects invalid values of a QoSChange document. */
    public void validateInContext() throws ProcessException {
        // A bad value is reported before a missing ModelID.
        if (invalidKey != null) {
            throw new ProcessException(PRTExceptionConstants.EXC_BAD_PARAM_VAL, invalidKey, invalidValue);
        }
        if (modelIdentifier == null || modelIdentifier.getModelId() == null) {
            throw new ProcessException(PRTExceptionConstants.EXC_MISSING_PARAM, "ModelID");
        }
    }

    public ModelIdentifier getModelIdentifier() {
        return modelIdentifier;
    }

    public boolean isDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(boolean defaultValues) {
        this.defaultValues = defaultValues;
    }

    /** 0 = off; 2 and up log failures, 4 start steps, 5 every step. */
    public int getLoggingLevel() {
        return loggingLevel;
    }

    public void setLoggingLevel(int loggingLevel) {
        this.loggingLevel = loggingLevel;
    }

    public int getEventLoggingLevel() {
        return eventLoggingLevel;
    }

    public void setEventLoggingLevel(int eventLoggingLevel) {
        this.eventLoggingLevel = eventLoggingLevel;
    }

    public boolean isLogTransitions() {
        return logTransitions;
    }

    /** 1 or 0, as stored in the definition rows. */
    public int getLogTransitions() {
        return logTransitions ? 1 : 0;
    }

    public void setLogTransitions(int logTransitions) {
        // Any value but 1 means false, as for the other int setters.
        this.logTransitions = logTransitions == 1;
    }

    public boolean isVolatileTracking() {
        return volatileTracking;
    }

    public void setVolatileTracking(int volatileTracking) {
        this.volatileTracking = volatileTracking == 1;
    }

    public void setVolatileTracking(boolean volatileTracking) {
        this.volatileTracking = volatileTracking;
    }

    public boolean isVolatileTransitions() {
        return volatileTransitions;
    }

    public void setVolatileTransitions(int volatileTransitions) {
        this.volatileTransitions = volatileTransitions == 1;
    }

    public boolean isOptimizeLocally() {
        return optimizeLocally;
    }

    public void setOptimizeLocally(int optimizeLocally) {
        this.optimizeLocally = optimizeLocally == 1;
    }

    public String getEnableResubmissionString() {
        return enableResubmissionString;
    }

    /** Step ids separated by spaces (commas and semicolons are accepted too). */
    public void setEnableResubmissionString(String enableResubmissionString) {
        this.enableResubmissionString = enableResubmissionString;
        Set steps = new HashSet();
        if (enableResubmissionString != null) {
            // Empty tokens are skipped: "a,,b; c" gives a, b and c.
            StringTokenizer tokens = new StringTokenizer(enableResubmissionString, " \t\r\n,;");
            while (tokens.hasMoreTokens()) {
                steps.add(tokens.nextToken());
            }
        }
        // The set is replaced, not added to. A null string leaves it empty.
        this.resubmissionSteps = steps;
    }

    /** True when the pipeline of the step (a step id or its log sid) is kept for resubmission. */
    public boolean getEnableResubmissionValue(String stepId) {
        // A step also matches through its log sid, so either form may be listed.
        return stepId != null
            && (resubmissionSteps.contains(stepId) || resubmissionSteps.contains(BaseStep.getLogSid(stepId)));
    }

    /**
     * The volatile-tracking setting for the events of a step. Every step of a model follows the
     * model's setting, so the step's state and events live where the instance's do.
     */
    public boolean optimizeVolatileTracking(BaseStep step) {
        return volatileTracking;
    }
}
