package com.wm.app.prt.performance;

import com.wm.app.prt.model.ModelIdentifier;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Time buckets of one model (or of all models together), by label: "Instance" is the processing
 * time of its instances, "Business Logic" the time spent in step services, "Transition" the time
 * transitions spent on the way between steps. The engine's own share is the processing time
 * not spent in business logic.
 */
public class ModelResult {

    private static final String INSTANCE = "Instance";
    private static final String BUSINESS_LOGIC = "Business Logic";
    private static final String TRANSITION = "Transition";

    private final Map<String, Long> times = new LinkedHashMap<String, Long>();
    /**
     * Starts at 1 for a per-model entry. The overall entry replaces it with the number of models.
     */
    private int modelCount = 1;
    private long engineTime;
    private long totalTime;

    public static void updateModelResults(Map modelResults, ModelIdentifier mid, String label, long time) {
        ModelResult result = (ModelResult) modelResults.get(mid);
        if (result == null) {
            result = new ModelResult();
            modelResults.put(mid, result);
        }
        // Adds to any time already under the label, so repeated calls for the same model and label
        // accumulate.
        result.add(label, time);
    }

    /** Works out the derived times of every entry once all labels are in. */
    public static void computeModelResultTotalTime(Map modelResults) {
        // Run this after the last updateModelResults call. add does not keep engineTime and
        // totalTime current.
        Iterator iter = modelResults.values().iterator();
        while (iter.hasNext()) {
            ((ModelResult) iter.next()).computeTotals();
        }
    }

    /** Sum over all models; never null. */
    public static ModelResult computeOverallModelResult(Collection modelResults) {
        ModelResult overall = new ModelResult();
        overall.modelCount = modelResults.size();
        Iterator iter = modelResults.iterator();
        while (iter.hasNext()) {
            ModelResult result = (ModelResult) iter.next();
            // Only the raw label times are summed. The derived totals of each model are not added;
            // they are recomputed below from the sums.
            Iterator<Map.Entry<String, Long>> entries = result.times.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, Long> entry = entries.next();
                overall.add(entry.getKey(), entry.getValue().longValue());
            }
        }
        overall.computeTotals();
        return overall;
    }

    private void add(String label, long time) {
        Long old = times.get(label);
        times.put(label, Long.valueOf(old == null ? time : old.longValue() + time));
    }

    private long get(String label) {
        Long time = times.get(label);
        return time == null ? 0 : time.longValue();
    }

    private void computeTotals() {
        // Instance 500 ms and business logic 300 ms give an engine time of 200 ms. If business
        // logic exceeds instance time, the result is 0 rather than a negative value.
        engineTime = Math.max(0, get(INSTANCE) - get(BUSINESS_LOGIC));
        // Instance 500 ms and transition 120 ms give a total of 620 ms. Business logic is not
        // added, since it already lies inside the instance time.
        totalTime = get(INSTANCE) + get(TRANSITION);
    }

    public IData format() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        // Engine and total times read 0 until computeTotals has run.
        c.insertAfter("Model Count", String.valueOf(modelCount));
        c.insertAfter("Instance Processing Time (ms)", String.valueOf(get(INSTANCE)));
        c.insertAfter("Business Logic Time (ms)", String.valueOf(get(BUSINESS_LOGIC)));
        c.insertAfter("Engine Time (ms)", String.valueOf(engineTime));
        c.insertAfter("Transition Time (ms)", String.valueOf(get(TRANSITION)));
        c.insertAfter("Total Time (ms)", String.valueOf(totalTime));
        c.destroy();
        return data;
    }
}
