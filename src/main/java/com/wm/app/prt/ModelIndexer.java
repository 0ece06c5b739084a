package com.wm.app.prt;

import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.Storage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * In-memory index of the fragments deployed on this server, filled by ModelManager: by model
 * version and fragment id, by trigger name (a fragment's triggerName and inputTriggerName), and
 * by the published documents its steps listen for. Fragment ids are shared between the versions
 * of a model, so fragments are always addressed by model version and fragment id. No member
 * throws a checked exception.
 */
public final class ModelIndexer {

    /**
     * Guards models, triggers and docIndexes together, so a fragment is never seen in one map and
     * missing from the others. Lookups that return collections return copies made under it.
     */
    private static final Object lock = new Object();
    /** model version -> (fragment id -> fragment), in deployment order */
    private static final Map<ModelIdentifier, Map<String, PRTFragmentDef>> models =
        new LinkedHashMap<ModelIdentifier, Map<String, PRTFragmentDef>>();
    /** trigger name -> fragments it delivers to */
    private static final Map<String, List<FragmentIdentifier>> triggers = new HashMap<String, List<FragmentIdentifier>>();
    /** fragment -> its published document index ("docType:filter" -> step ids) */
    private static final Map<FragmentIdentifier, Map> docIndexes = new HashMap<FragmentIdentifier, Map>();

    private ModelIndexer() {
    }

    //
    // registration (ModelManager)
    //

    /**
     * Indexes the fragment, replacing a fragment with the same model version and fragment id.
     * The fragment's model id and version must be set.
     */
    static void addFragment(PRTFragmentDef frag) {
        // Map keys get their own ModelIdentifier rather than sharing the fragment's object.
        ModelIdentifier mid = copy(frag.getModelIdentifier());
        synchronized (lock) {
            // Removing first drops the replaced fragment's trigger and document entries, which may
            // differ from the new one's. The lock is reentrant, so the nested call does not block.
            removeFragment(mid, frag.fragmentId);
            Map<String, PRTFragmentDef> frags = models.get(mid);
            if (frags == null) {
                frags = new LinkedHashMap<String, PRTFragmentDef>();
                models.put(mid, frags);
            }
            frags.put(frag.fragmentId, frag);
            FragmentIdentifier fid = new FragmentIdentifier(mid, frag.fragmentId);
            addTrigger(frag.triggerName, fid);
            addTrigger(frag.inputTriggerName, fid);
            Map idx = frag.getPublishedDocIndex();
            docIndexes.put(fid, idx != null ? idx : new HashMap());
        }
    }

    /** Removes the fragment from the index; returns it, or null when it was not indexed. */
    static PRTFragmentDef removeFragment(ModelIdentifier mid, String fragmentId) {
        synchronized (lock) {
            Map<String, PRTFragmentDef> frags = models.get(mid);
            if (frags == null || !frags.containsKey(fragmentId)) {
                return null;
            }
            PRTFragmentDef frag = frags.remove(fragmentId);
            // A model version left without fragments is dropped, so listAllModelIDs and
            // getFirstFragforMid treat it as not deployed.
            if (frags.isEmpty()) {
                models.remove(mid);
            }
            FragmentIdentifier fid = new FragmentIdentifier(copy(mid), fragmentId);
            docIndexes.remove(fid);
            // There is no reverse index, so every trigger list is scanned. An emptied list is
            // removed so that identifyTrigger returns null for that trigger.
            for (Iterator<List<FragmentIdentifier>> iter = triggers.values().iterator(); iter.hasNext();) {
                List<FragmentIdentifier> list = iter.next();
                list.remove(fid);
                if (list.isEmpty()) {
                    iter.remove();
                }
            }
            return frag;
        }
    }

    private static void addTrigger(String triggerName, FragmentIdentifier fid) {
        // A fragment without a trigger name is not indexed under any trigger.
        if (triggerName == null || triggerName.length() == 0) {
            return;
        }
        List<FragmentIdentifier> list = triggers.get(triggerName);
        if (list == null) {
            list = new ArrayList<FragmentIdentifier>();
            triggers.put(triggerName, list);
        }
        // A fragment whose triggerName equals its inputTriggerName is listed once.
        if (!list.contains(fid)) {
            list.add(fid);
        }
    }

    private static ModelIdentifier copy(ModelIdentifier mid) {
        return new ModelIdentifier(mid.getModelId(), mid.getModelVersion());
    }

    /** The fragments of the model version, in deployment order; empty when none. */
    private static List<PRTFragmentDef> fragments(ModelIdentifier mid) {
        synchronized (lock) {
            Map<String, PRTFragmentDef> frags = mid == null ? null : models.get(mid);
            // Returns a copy, so callers iterate without holding the lock while fragments are
            // added or removed.
            return frags == null ? new ArrayList<PRTFragmentDef>() : new ArrayList<PRTFragmentDef>(frags.values());
        }
    }

    //
    // lookups
    //

    /** Any (the first deployed) fragment of the model version, or null. */
    public static PRTFragmentDef getFirstFragforMid(ModelIdentifier mid) {
        List<PRTFragmentDef> frags = fragments(mid);
        return frags.isEmpty() ? null : frags.get(0);
    }

    /** The first fragment of the model the instance runs, or null when unknown here. */
    public static PRTFragmentDef getFirstFragforPid(String pid) {
        // Any failure to find the instance's model, including an unknown pid, gives null.
        try {
            return getFirstFragforMid(Storage.getModelId(pid));
        } catch (Exception e) {
            return null;
        }
    }

    /** The first fragment of mid, or of the instance's model when mid is null. */
    public static PRTFragmentDef getFirstFragforPidAndMid(String pid, ModelIdentifier mid) {
        return mid != null ? getFirstFragforMid(mid) : getFirstFragforPid(pid);
    }

    public static PRTFragmentDef getFragment(ModelIdentifier mid, String fragmentId) {
        synchronized (lock) {
            Map<String, PRTFragmentDef> frags = mid == null ? null : models.get(mid);
            return frags == null ? null : frags.get(fragmentId);
        }
    }

    /** The fragment of the model version that defines the step (or boundary event), or null. */
    public static PRTFragmentDef getFragmentForStep(ModelIdentifier mid, String stepId) {
        for (PRTFragmentDef frag : fragments(mid)) {
            if (frag.findStep(stepId) != null) {
                return frag;
            }
        }
        return null;
    }

    public static String getFragmentIDForStep(ModelIdentifier mid, String stepId) {
        PRTFragmentDef frag = getFragmentForStep(mid, stepId);
        return frag == null ? null : frag.fragmentId;
    }

    public static String[] fragIdsForModel(ModelIdentifier mid) {
        synchronized (lock) {
            Map<String, PRTFragmentDef> frags = mid == null ? null : models.get(mid);
            return frags == null ? new String[0] : frags.keySet().toArray(new String[frags.size()]);
        }
    }

    /**
     * One map fragment id -> fragment for each indexed version of the model, or of every model
     * when all is true. Empty when nothing is indexed.
     */
    public static Set fragIdsForMid(String modelId, boolean all) {
        Set result = new LinkedHashSet();
        synchronized (lock) {
            for (Map.Entry<ModelIdentifier, Map<String, PRTFragmentDef>> entry : models.entrySet()) {
                String id = entry.getKey().getModelId();
                // A null modelId matches only versions whose model id is null.
                if (all || (id == null ? modelId == null : id.equals(modelId))) {
                    // Each map is a copy taken under the lock.
                    result.add(new LinkedHashMap<String, PRTFragmentDef>(entry.getValue()));
                }
            }
        }
        return result;
    }

    /**
     * The step in a fragment of the model version other than excludeFragmentId, or null. Uses
     * findStep, which does not search further.
     */
    public static BaseStep findStepFromFrags(ModelIdentifier mid, String stepId, String excludeFragmentId) {
        for (PRTFragmentDef frag : fragments(mid)) {
            // A null excludeFragmentId excludes no fragment.
            if (frag.fragmentId != null && frag.fragmentId.equals(excludeFragmentId)) {
                continue;
            }
            BaseStep step = frag.findStep(stepId);
            if (step != null) {
                return step;
            }
        }
        return null;
    }

    /** Id of the start (none) event of the model version among the fragments here, or null. */
    public static String getStartNoneEvent(ModelIdentifier mid) {
        for (PRTFragmentDef frag : fragments(mid)) {
            String id = frag.getStartNoneEventId();
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    /**
     * Ids of the steps of the fragment that listen for the document type with the given filter
     * (or web service operation); the steps without a filter when no step has that filter.
     * Fragments that use EDA index every input without a filter. Never null.
     */
    public static List getStepsForDoc(ModelIdentifier mid, String fragmentId, String docType,
                                      String filterOrOperation, IData doc) {
        PRTFragmentDef frag = getFragment(mid, fragmentId);
        Map idx;
        synchronized (lock) {
            idx = frag == null ? null : docIndexes.get(new FragmentIdentifier(mid, fragmentId));
        }
        if (idx == null) {
            return new ArrayList();
        }
        // The key is docType, a colon, then the filter. For docType "a:Doc" and filter "f" the key
        // is "a:Doc:f", falling back to "a:Doc:". EDA fragments and a null filter look up "a:Doc:"
        // only.
        String filter = (filterOrOperation == null || frag.usesEDA) ? "" : filterOrOperation;
        List steps = (List) idx.get(docType + ":" + filter);
        if (steps == null && filter.length() > 0) {
            steps = (List) idx.get(docType + ":");
        }
        return steps == null ? new ArrayList() : new ArrayList(steps);
    }

    /** Ids of all steps and boundary events of the model version. */
    public static List<String> getStepIds(ModelIdentifier mid) {
        // The set drops step ids listed by more than one fragment and keeps first-seen order.
        Set<String> ids = new LinkedHashSet<String>();
        for (PRTFragmentDef frag : fragments(mid)) {
            if (frag.steps != null) {
                ids.addAll(frag.listStepIds());
            }
        }
        return new ArrayList<String>(ids);
    }

    /** All steps of the model version, over its fragments. */
    public static Collection getSteps(ModelIdentifier mid) {
        List steps = new ArrayList();
        for (PRTFragmentDef frag : fragments(mid)) {
            steps.addAll(frag.getSteps());
        }
        return steps;
    }

    /** The fragments that the trigger delivers to, or null for a trigger of no model here. */
    public static FragmentIdentifier[] identifyTrigger(String triggerName) {
        synchronized (lock) {
            List<FragmentIdentifier> list = triggerName == null ? null : triggers.get(triggerName);
            // Null, never an empty array, for a null or unknown trigger; isInDoubtDetection
            // depends on that.
            return list == null ? null : list.toArray(new FragmentIdentifier[list.size()]);
        }
    }

    public static ModelIdentifier[] listAllModelIDs() {
        synchronized (lock) {
            return models.keySet().toArray(new ModelIdentifier[models.size()]);
        }
    }

    /**
     * A readable dump: for each model version ("id (version)") its fragments with package,
     * triggers and step ids, and under "triggers" each trigger with its fragments.
     */
    public static Object getModelIndex() {
        IData index = IDataFactory.create();
        IDataCursor cursor = index.getCursor();
        synchronized (lock) {
            for (Map.Entry<ModelIdentifier, Map<String, PRTFragmentDef>> entry : models.entrySet()) {
                IData fragData = IDataFactory.create();
                IDataCursor fragCursor = fragData.getCursor();
                for (PRTFragmentDef frag : entry.getValue().values()) {
                    List<String> ids = frag.steps != null ? frag.listStepIds() : new ArrayList<String>();
                    IDataUtil.put(fragCursor, frag.fragmentId, IDataFactory.create(new Object[][] {
                        {"packageName", frag.packageName},
                        {"modelName", frag.modelName},
                        {"triggerName", frag.triggerName},
                        {"inputTriggerName", frag.inputTriggerName},
                        {"steps", ids.toArray(new String[ids.size()])}}));
                }
                fragCursor.destroy();
                ModelIdentifier mid = entry.getKey();
                // For example, model id "M" with version "2" gives the key "M (2)".
                IDataUtil.put(cursor, mid.getModelId() + " (" + mid.getModelVersion() + ")", fragData);
            }
            IData trigData = IDataFactory.create();
            IDataCursor trigCursor = trigData.getCursor();
            for (Map.Entry<String, List<FragmentIdentifier>> entry : triggers.entrySet()) {
                String[] names = new String[entry.getValue().size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = entry.getValue().get(i).toString();
                }
                IDataUtil.put(trigCursor, entry.getKey(), names);
            }
            trigCursor.destroy();
            IDataUtil.put(cursor, "triggers", trigData);
        }
        cursor.destroy();
        return index;
    }
}
