/*
 * Routes an incoming business document to a process step and runs it. handleBizDoc resolves the
 * conversation id and looks it up in the cross reference. When an instance is already mapped, that
 * instance's stored model decides which step takes the document, and any step may. Otherwise find
 * looks for a start step, and a new instance is requested and mapped to the conversation. find
 * scans the bizdoc indexes of enabled models, and the matched step gets a BizDocEvent sent through
 * StepDispatcher. A document with no instance, no requested model and no matching start step goes
 * to every service in the shared static list.
 */
package com.wm.app.prt.tn;

import com.wm.app.b2b.server.Service;
import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StepDispatcher;
import com.wm.app.prt.event.BizDocEvent;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTBizDocInputDef;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.performance.PerformanceCollector;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.CrossRef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands business documents from the document exchange server to process instances. A document
 * continues the instance mapped to its conversation id, or starts a new instance of a model that
 * has a start step for its document type. Documents no model takes go to the registered
 * "unhandled document" services.
 */
public final class TNDispatcher {

    /** Mapping type of a conversation id in the cross reference. */
    private static final int TN_MAPPING = 1;

    /**
     * Service names in "folder:service" form, which handleUnhandled splits at the first colon. The
     * copy-on-write list lets handleUnhandled iterate while services are added or removed.
     */
    private static final List<String> unhandledDocServices = new CopyOnWriteArrayList<String>();

    private TNDispatcher() {
    }

    /** A step that takes a document: where it is, and the document. */
    public static class MatchResult {
        /**
         * The fragment's model identifier supplies the event's model id and version in toEvent,
         * and handleBizDoc uses it for QoS and instance start.
         */
        private final PRTFragmentDef frag;
        private final BaseStep step;
        private final PRTBizDocInputDef input;
        private final BizDocEnvelope doc;

        MatchResult(PRTFragmentDef frag, BaseStep step, PRTBizDocInputDef input, BizDocEnvelope doc) {
            this.frag = frag;
            this.step = step;
            this.input = input;
            this.doc = doc;
        }

        /**
         * The event for the step. It carries a track when the step starts a new instance.
         */
        public BizDocEvent toEvent() throws ProcessException {
            // The step's input definition decides the key the document's internal id is stored
            // under, the two roles, the envelope fields for each role, and the attributes copied.
            BizDocEvent evt = bizDocToEvent(doc, input.getDocName(), input.getSenderRole(), input.getReceiverRole(),
                    input.getSenderFields(), input.getReceiverFields(), input.getAttribs());
            evt.setModelId(frag.getModelIdentifier().getModelId());
            evt.setModelVersion(frag.getModelIdentifier().getModelVersion());
            evt.setTargetStepId(step.getStepId());
            // A start step gets track count 1 and any other step gets 0. handleBizDoc forces 0
            // again when the conversation already has an instance.
            evt.setTrackCount(step.getIsStart() ? 1 : 0);
            return evt;
        }
    }

    public static void addUnhandledDocService(String svc) {
        if (!unhandledDocServices.contains(svc)) {
            unhandledDocServices.add(svc);
        }
    }

    public static void removeUnhandledDocService(String svc) {
        unhandledDocServices.remove(svc);
    }

    /**
     * Returns a snapshot array, so later changes to the list do not affect it.
     */
    public static String[] listUnhandledDocServices() {
        return unhandledDocServices.toArray(new String[0]);
    }

    /**
     * Runs the document: the matching step of the instance of its conversation, or the start step
     * of a new instance. Returns ProcessInstanceID and what the step returned, or null when no
     * model takes the document (it is then given to the unhandled document services).
     */
    public static IData handleBizDoc(BizDocEnvelope bizdoc, String cid, ModelIdentifier mid) throws ProcessException {
        // The start time is taken only while performance collection is on. A null value later
        // skips both timing calls.
        Date startTime = PerformanceCollector.isPerfCollectionEnabled() ? new Date() : null;
        // A caller-supplied conversation id takes precedence over the envelope's own.
        if (cid == null) {
            cid = bizdoc.getConversationId();
        }
        if (cid == null || cid.length() == 0) {
            throw new ProcessException(PRTExceptionConstants.EXC_TN_NOCID4DOC);
        }
        // Looked up first with the flag false, and a second time with true only when the first
        // lookup gives no instance id.
        CrossRef.Result mapping = CrossRef.lookup(TN_MAPPING, cid, false);
        if (mapping == null || mapping.pid == null) {
            mapping = CrossRef.lookup(TN_MAPPING, cid, true);
        }
        String pid = mapping == null ? null : mapping.pid;
        // For a running conversation the stored model id replaces the caller's mid, so the
        // document cannot be steered to another model. The caller's value stays if storage returns
        // none.
        if (pid != null) {
            // The conversation already runs: its own model decides.
            ModelIdentifier running = Storage.getModelId(pid);
            if (running != null) {
                mid = running;
            }
        }
        // Start steps are required only when no instance exists. A new instance must begin at a
        // start step, while a running instance may take the document at any indexed step.
        MatchResult match = find(bizdoc, mid, pid == null);
        // Each no-match case is distinct. A running instance gives EXC_TN_NOSTEP, an explicitly
        // named model gives EXC_TN_NOSTART, and only the remaining case goes to the unhandled
        // services and returns null.
        if (match == null) {
            if (pid != null) {
                throw new ProcessException(PRTExceptionConstants.EXC_TN_NOSTEP, mid.getModelId(), bizdoc.getDocType().getName());
            }
            if (mid != null && mid.getModelId() != null) {
                throw new ProcessException(PRTExceptionConstants.EXC_TN_NOSTART);
            }
            handleUnhandled(bizdoc, cid);
            return null;
        }
        ModelIdentifier modelIdentifier = match.frag.getModelIdentifier();
        QualityOfService qos = Storage.getModelQoS(modelIdentifier);
        BizDocEvent evt = match.toEvent();
        evt.setConversationId(cid);
        if (pid == null) {
            // The new instance id is mapped to the conversation straight away, so the next
            // document with this cid continues the instance instead of starting another. The
            // model's QoS volatile-tracking flag is passed to the mapping.
            pid = InstanceManager.requestStart(match.frag, match.step, null, null, qos);
            CrossRef.map(TN_MAPPING, cid, pid, false, qos.isVolatileTracking(), modelIdentifier);
            if (startTime != null) {
                PerformanceCollector.addInstanceStartTime(pid, modelIdentifier, startTime);
            }
        } else {
            evt.setTrackCount(0);
        }
        evt.setInstanceId(pid);
        // The event already holds the instance id and conversation id. The flags passed here are
        // fixed for every document.
        IData out = StepDispatcher.dispatch(evt, match.frag, true, qos, startTime, true);
        // An empty result is created when the step returns nothing, so the caller always receives
        // ProcessInstanceID.
        if (out == null) {
            out = IDataFactory.create();
        }
        IDataCursor c = out.getCursor();
        IDataUtil.put(c, "ProcessInstanceID", pid);
        c.destroy();
        // CPU time is recorded only if collection was on at the start and is still on now.
        if (startTime != null && PerformanceCollector.isPerfCollectionEnabled()) {
            PerformanceCollector.addInstanceCPUTime(pid, modelIdentifier, startTime, new Date());
        }
        return out;
    }

    /**
     * The step that takes the document in the given model (a null id means any model, a null
     * version any version); with requireStart, only start steps.
     */
    public static MatchResult matchBizDoc(BizDocEnvelope doc, ModelIdentifier mid, boolean requireStart) throws ProcessException {
        // Unlike handleBizDoc, this never calls the unhandled services. A miss is always an
        // exception: EXC_TN_NOSTEP when a model id is given, and EXC_TN_NOSTART otherwise.
        MatchResult match = find(doc, mid, requireStart);
        if (match == null) {
            if (mid != null && mid.getModelId() != null) {
                throw new ProcessException(PRTExceptionConstants.EXC_TN_NOSTEP, mid.getModelId(), doc.getDocType().getName());
            }
            throw new ProcessException(PRTExceptionConstants.EXC_TN_NOSTART);
        }
        return match;
    }

    private static MatchResult find(BizDocEnvelope doc, ModelIdentifier mid, boolean requireStart) throws ProcessException {
        // Index keys start with the document type id and a colon. The colon keeps type "T1" from
        // matching key "T10:x" while it still matches "T1:x". The first entry that passes every
        // check wins, in model, fragment and index order.
        String typeId = doc.getDocType().getId();
        ModelIdentifier[] models = ModelIndexer.listAllModelIDs();
        for (ModelIdentifier candidate : models) {
            if (mid != null && mid.getModelId() != null && !mid.getModelId().equals(candidate.getModelId())) {
                continue;
            }
            if (mid != null && mid.getModelVersion() != null && !mid.getModelVersion().equals(candidate.getModelVersion())) {
                continue;
            }
            if (!Storage.isModelEnabled(candidate)) {
                continue;
            }
            String[] fragIds = ModelIndexer.fragIdsForModel(candidate);
            for (String fragId : fragIds) {
                PRTFragmentDef frag = ModelIndexer.getFragment(candidate, fragId);
                // Fragments that cannot be loaded or have no bizdoc index are skipped without
                // error.
                Map index = frag == null ? null : frag.getBizDocIndex();
                if (index == null) {
                    continue;
                }
                Iterator iter = index.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    String key = (String) entry.getKey();
                    if (!key.startsWith(typeId + ":")) {
                        continue;
                    }
                    String[] target = (String[]) entry.getValue();
                    // Each index value holds the step id at [0] and the filter expression at [1].
                    BaseStep step = frag.getStep(target[0]);
                    if (step == null || (requireStart && !step.getIsStart()) || !filterMatches(target[1], doc)) {
                        continue;
                    }
                    // The step must also declare an input definition for this exact type.
                    // Otherwise the search goes on with the next entry.
                    PRTBizDocInputDef input = step.getBizDocInputDef(typeId);
                    if (input != null) {
                        return new MatchResult(frag, step, input, doc);
                    }
                }
            }
        }
        return null;
    }

    /** An empty filter takes every document; otherwise it is evaluated on the document's fields. */
    private static boolean filterMatches(String filter, BizDocEnvelope doc) {
        if (filter == null || filter.trim().length() == 0) {
            return true;
        }
        // The document content is merged into a new IData, and the attributes key is added there
        // rather than to the document's own content.
        IData fields = IDataFactory.create();
        IDataUtil.merge(doc.getContent(), fields);
        IDataCursor c = fields.getCursor();
        IDataUtil.put(c, PRTConstants.KEY_ATTRIBS, IDataFactory.create(attributes(doc)));
        c.destroy();
        try {
            // An evaluation error counts as no match. A broken filter makes its step get skipped
            // instead of failing the dispatch.
            return PRTExpressionEval.evalToBoolean(filter, fields);
        } catch (Exception e) {
            return false;
        }
    }

    private static Object[][] attributes(BizDocEnvelope doc) {
        // Builds one {name, value} row per attribute, the two-column form IDataFactory.create
        // takes.
        Object[][] rows = new Object[doc.getAttributes().size()][];
        int i = 0;
        for (Map.Entry<String, Object> a : doc.getAttributes().entrySet()) {
            rows[i++] = new Object[]{a.getKey(), a.getValue()};
        }
        return rows;
    }

    private static void handleUnhandled(BizDocEnvelope bizdoc, String cid) {
        // Each service gets its own new pipeline holding the document and the conversation id. One
        // service's failure is printed and does not stop the rest.
        for (String svc : unhandledDocServices) {
            IData pipe = IDataFactory.create(new Object[][]{{"bizdoc", bizdoc}, {PRTConstants.KEY_CONVID, cid}});
            // "a.b:svc" is invoked as folder "a.b" and service "svc". A name without a colon makes
            // substring throw, and the catch below handles that.
            int colon = svc.indexOf(':');
            try {
                Service.doInvoke(svc.substring(0, colon), svc.substring(colon + 1), pipe);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The event for a step that receives the document: under docName the document's internal id
     * (a restart reads the document back by it), the conversation id, each role with its partner
     * and the envelope fields named for it, and the named attributes.
     */
    public static BizDocEvent bizDocToEvent(BizDocEnvelope env, String docName, String senderRole, String receiverRole,
                                            String[] senderFields, String[] receiverFields, String[] attribs) throws ProcessException {
        BizDocEvent evt = new BizDocEvent();
        evt.setDocType(env.getDocType().getId());
        evt.setDocName(docName);
        // This is the envelope's conversation id. handleBizDoc replaces it with the id it
        // resolved.
        evt.setConversationId(env.getConversationId());

        IData content = IDataFactory.create();
        IDataCursor c = content.getCursor();
        // The content holds the document's internal id under docName, not the document itself.
        IDataUtil.put(c, docName, env.getInternalId());
        IDataUtil.put(c, PRTConstants.KEY_CONVID, env.getConversationId());
        IData roles = IDataFactory.create();
        IDataCursor rc = roles.getCursor();
        // A role is left out when its name is null, but the roles entry is always added, possibly
        // empty.
        if (senderRole != null) {
            IDataUtil.put(rc, senderRole, roleInfo(env, env.getSenderId(), senderFields));
        }
        if (receiverRole != null) {
            IDataUtil.put(rc, receiverRole, roleInfo(env, env.getReceiverId(), receiverFields));
        }
        rc.destroy();
        IDataUtil.put(c, PRTConstants.KEY_ROLES, roles);
        // The attributes entry exists only when names are given. An attribute the envelope lacks
        // is stored with its value as returned by getAttribute.
        if (attribs != null) {
            IData attributes = IDataFactory.create();
            IDataCursor ac = attributes.getCursor();
            for (String name : attribs) {
                IDataUtil.put(ac, name, env.getAttribute(name));
            }
            ac.destroy();
            IDataUtil.put(c, PRTConstants.KEY_ATTRIBS, attributes);
        }
        c.destroy();
        evt.setContent(content);
        return evt;
    }

    private static IData roleInfo(BizDocEnvelope env, String partnerId, String[] fields) {
        IData info = IDataFactory.create();
        IDataCursor c = info.getCursor();
        IDataUtil.put(c, PRTConstants.KEY_PARTNERID, partnerId);
        if (fields != null) {
            for (String field : fields) {
                IDataUtil.put(c, field, envelopeField(env, field));
            }
        }
        c.destroy();
        return info;
    }

    /** An envelope field by name, or else a field of the document content. */
    private static Object envelopeField(BizDocEnvelope env, String name) {
        // Envelope names are checked first, so a content field called, say, "SenderID" is never
        // reached. The envelope's sender id is returned instead.
        if ("InternalID".equals(name)) {
            return env.getInternalId();
        } else if ("DocumentID".equals(name)) {
            return env.getDocumentId();
        } else if ("SenderID".equals(name)) {
            return env.getSenderId();
        } else if ("ReceiverID".equals(name)) {
            return env.getReceiverId();
        } else if (PRTConstants.KEY_CONVID.equals(name)) {
            return env.getConversationId();
        } else if ("DocType".equals(name)) {
            return env.getDocType().getName();
        }
        // For any other name, a document without content yields null.
        if (env.getContent() == null) {
            return null;
        }
        IDataCursor c = env.getContent().getCursor();
        Object value = IDataUtil.get(c, name);
        c.destroy();
        return value;
    }
}
