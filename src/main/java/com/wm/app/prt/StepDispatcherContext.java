package com.wm.app.prt;

import com.wm.app.prt.event.DynamicSubprocessTransitionMetaData;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.event.PublishedDocMetaData;
import com.wm.app.prt.event.TransitionMetaData;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.Gateway;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.PRTStepOutputDef;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.model.SubprocessStepDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.PRTMessageConstants;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a StepDispatcherAgent knows about the step it runs: the instance and step, the model,
 * the instance's stack, the step's state (loaded when first needed) and the join evaluation
 * that decides when a step with several inputs runs.
 * <p>
 * A join expression combines input names: the source step ids of transitions, the document types
 * or names of documents. Operators: &amp; (AND) needs every input live, | (OR) needs every input
 * arrived (live or dead path) and one live, ^ (XOR) runs on the first live input and drops the
 * inputs that come later; parentheses group, and AND binds tighter than XOR, XOR than OR. The
 * expression "AND", "OR" or "XOR" alone joins all the transitions into the step. A join that can
 * no longer be satisfied is unsatisfied; one whose inputs are all dead paths sends dead paths on.
 * A dynamic join (the receiving end of a subprocess step) waits for the return documents of the
 * subprocesses it started.
 */
public class StepDispatcherContext {

    /**
     * Join-state key holding the input names an eager XOR fired without. One later event per name
     * is dropped, and the key goes once the list empties.
     */
    private static final String XOR_PENDING = "xorPending";

    private String pid;
    private final PRTFragmentDef frag;
    private BaseStep stepDef;
    private String sid;
    private final boolean useVolatileTracking;
    private IData basePipe;
    private final QualityOfService qos;
    private boolean inputExec;
    private final ProcessData processStack;
    private final boolean debug;
    private final boolean modelTrackingEnabled;
    private Integer stepIter;
    private StepState stepState;
    private String nextSid;
    private boolean instanceCompleted;
    private StepInvoke stepInvoke;
    private Object subprocessParallelMatches;

    public StepDispatcherContext(String pid, PRTFragmentDef frag, BaseStep stepDef, String sid, boolean useVolatileTracking,
                                 IData basePipe, QualityOfService qos, boolean inputExec) throws ProcessException {
        if (stepDef == null) {
            // Checked before any field is set. frag must not be null, since its id goes into the
            // message.
            throw new ProcessException(PRTExceptionConstants.EXC_SDC_NOSTEP, pid, sid, frag.fragmentId);
        }
        this.pid = pid;
        this.frag = frag;
        this.stepDef = stepDef;
        this.sid = sid;
        this.useVolatileTracking = useVolatileTracking;
        this.basePipe = basePipe;
        this.qos = qos;
        this.inputExec = inputExec;
        // The stack is read with the model's volatile setting, while step state and queued events
        // use useVolatileTracking.
        this.processStack = Storage.getProcessStack(pid, qos.isVolatileTracking());
        this.debug = processStack != null && processStack.isDebug();
        this.modelTrackingEnabled = Storage.isModelTrackingEnabled(frag.getModelIdentifier());
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getSid() {
        return sid;
    }

    /** Switching to another step drops the loaded step state, so the new step's own is loaded. */
    public void setSid(String sid) {
        // Null-safe comparison, so setting the same sid keeps the loaded state.
        if (sid == null ? this.sid != null : !sid.equals(this.sid)) {
            stepState = null;
        }
        this.sid = sid;
    }

    public BaseStep getStepDef() {
        return stepDef;
    }

    public void setStepDef(BaseStep stepDef) {
        this.stepDef = stepDef;
    }

    public ModelIdentifier getModelIdentifier() {
        return frag.getModelIdentifier();
    }

    public PRTFragmentDef getFrag() {
        return frag;
    }

    public String getFragId() {
        return frag.fragmentId;
    }

    public Integer getStepIter() {
        return stepIter;
    }

    public void setStepIter(Integer stepIter) {
        this.stepIter = stepIter;
    }

    public boolean isDebug() {
        return debug;
    }

    public ProcessData getProcessStack() {
        return processStack;
    }

    /** The root instance of the stack, or this instance when the stack names none. */
    public String getRootInstance() {
        return (processStack != null && processStack.getRootInstance() != null) ? processStack.getRootInstance() : pid;
    }

    public boolean isInputExec() {
        return inputExec;
    }

    public void setInputExec(boolean inputExec) {
        this.inputExec = inputExec;
    }

    public boolean isUseVolatileTracking() {
        return useVolatileTracking;
    }

    public boolean isModelTrackingEnabled() {
        return modelTrackingEnabled;
    }

    public String getNextSid() {
        return nextSid;
    }

    public void setNextSid(String nextSid) {
        this.nextSid = nextSid;
    }

    public IData getBasePipe() {
        return basePipe;
    }

    public void setBasePipe(IData basePipe) {
        this.basePipe = basePipe;
    }

    public boolean isInstanceCompleted() {
        return instanceCompleted;
    }

    public void setInstanceCompleted(boolean instanceCompleted) {
        this.instanceCompleted = instanceCompleted;
    }

    public StepInvoke getStepInvoke() {
        return stepInvoke;
    }

    void setStepInvoke(StepInvoke stepInvoke) {
        this.stepInvoke = stepInvoke;
    }

    /** The state of the current step, loaded on first use. */
    public StepState getStepState() throws ProcessException {
        if (stepState == null) {
            // A null result is not cached, so the next call asks storage again.
            stepState = Storage.getStepState(pid, sid, useVolatileTracking);
        }
        return stepState;
    }

    public void setStepState(StepState stepState) {
        this.stepState = stepState;
    }

    /** Stores the step state if it was changed. */
    public void saveStepState() throws ProcessException {
        Storage.saveStepState(stepState, useVolatileTracking);
    }

    /** For a parallel subprocess end whose join is satisfied: the step iteration whose events run it. */
    public Object getSubprocessParallelMatches() {
        return subprocessParallelMatches;
    }

    /**
     * Evaluates the step's join with the queued events and evt. Returns a PRTConstants code:
     * READY_FOR_EXECUTION, NOT_READY_FOR_EXECUTION (evt is to be queued), UNSATISFIED_JOIN, or
     * XOR_DROP when evt is not queued (a late input of a fired XOR join, or a join whose inputs
     * all turned out dead, whose dead paths have then been sent on).
     */
    public int getNextEventSet(Event evt) throws ProcessException {
        // Cleared on each evaluation so an iteration found by an earlier call never carries over.
        subprocessParallelMatches = null;
        if (stepDef.isDynamicJoin()) {
            return dynamicJoin(evt);
        }
        String expression = stepDef.getJoinExpression();
        if (expression == null || expression.trim().length() == 0) {
            return PRTConstants.READY_FOR_EXECUTION;
        }
        HashMap joinState = getStepState().getJoinState();
        List pending = (List) joinState.get(XOR_PENDING);
        // Pending names are checked before the queue is read, so a late XOR input is dropped
        // instead of queued or joined.
        if (evt != null && pending != null) {
            EventIdentifier id = EventIdentifier.createEventIdentifier(evt);
            for (Object name : pending) {
                if (matches((String) name, id, evt.getMetaData())) {
                    // Removing inside the loop works only because the method returns right after.
                    pending.remove(name);
                    if (pending.isEmpty()) {
                        joinState.remove(XOR_PENDING);
                    }
                    getStepState().setJoinState(joinState);
                    // Only a live late input that carries a track lowers the instance's track
                    // count, and by one.
                    if (!isDeadPathTransition(evt.getMetaData()) && evt.getMetaData().getTrackCount() > 0) {
                        InstanceManager.updateTrack(pid, -1, qos.isVolatileTracking(), frag, qos, null);
                    }
                    MessageLogger.logExecution(getModelIdentifier(), pid, 5, PRTMessageConstants.SDC_DROPQ0, pid, sid, "1");
                    return PRTConstants.XOR_DROP;
                }
            }
        }

        // Parsed on each call, so a standalone AND, OR or XOR recomputes the incoming steps.
        Join join = Join.parse(expression, this);
        Map<EventIdentifier, EventMetaData> queued = Storage.getStepEventTypes(pid, sid, evt, useVolatileTracking);
        Map<String, Boolean> inputs = new LinkedHashMap<String, Boolean>();
        boolean anyLive = false;
        Set<String> names = join.names(new LinkedHashSet<String>());
        for (String name : names) {
            for (Map.Entry<EventIdentifier, EventMetaData> e : queued.entrySet()) {
                if (matches(name, e.getKey(), e.getValue())) {
                    boolean live = !isDead(e.getKey(), e.getValue());
                    // A name is live if any matching queued event is live, and dead only if every
                    // match is dead. For example, one dead and one live event from step A make A
                    // live.
                    inputs.put(name, Boolean.valueOf(live || Boolean.TRUE.equals(inputs.get(name))));
                }
            }
        }
        for (Map.Entry<EventIdentifier, EventMetaData> e : queued.entrySet()) {
            // Counted over all queued events, including those that match no name.
            anyLive |= !isDead(e.getKey(), e.getValue());
        }
        // Strict evaluation comes first; an eager XOR can fire only when that is undecided. For
        // example, "A ^ B" with A live and B absent is null strictly and TRUE eagerly, and B is
        // kept as pending.
        Boolean result = join.eval(inputs, false);
        if (result == null && Boolean.TRUE.equals(join.eval(inputs, true))) {
            result = Boolean.TRUE;
            ArrayList<String> late = new ArrayList<String>();
            for (String name : names) {
                // Every name not yet arrived is recorded, not only those under the XOR.
                if (!inputs.containsKey(name)) {
                    late.add(name);
                }
            }
            if (!late.isEmpty()) {
                joinState.put(XOR_PENDING, late);
                getStepState().setJoinState(joinState);
            }
        }
        MessageLogger.logExecution(getModelIdentifier(), pid, 5, PRTMessageConstants.SDC_QUEUE_SZ, pid, sid, Integer.valueOf(queued.size()),
                                   queued.keySet(), expression, inputs);
        MessageLogger.logExecution(getModelIdentifier(), pid, 5, PRTMessageConstants.SDC_JOIN_RSLT, pid, sid, String.valueOf(result));
        if (result == null) {
            return PRTConstants.NOT_READY_FOR_EXECUTION;
        }
        if (result.booleanValue()) {
            return PRTConstants.READY_FOR_EXECUTION;
        }
        // A false join with a live input cannot run. With only dead paths, the queue is cleared
        // and the dead path sent on.
        if (anyLive) {
            return PRTConstants.UNSATISFIED_JOIN;
        }
        MessageLogger.logExecution(getModelIdentifier(), pid, 5, PRTMessageConstants.SDC_DROPQ0, pid, sid, Integer.valueOf(queued.size()));
        // Dequeued before the dead path is sent on.
        Storage.dequeueStepEvents(pid, sid, useVolatileTracking);
        StepDispatcherAgent.handleDeadPath(false, false, false, false, null, pid, stepDef, qos, debug);
        return PRTConstants.XOR_DROP;
    }

    /**
     * The input pipeline of a step whose join is satisfied: the queued events of the step (of
     * step iteration subprocessParallelMatches when given) and evt, merged, with ProcessData. With
     * updateTrack, the tracks of the merged events become the one track of the step.
     */
    public static IData createStepPipe(Event evt, boolean updateTrack, QualityOfService qos, String pid, String sid,
                                       PRTFragmentDef frag, int tryCount, int loopCounter, boolean useVolatileTracking,
                                       Object subprocessParallelMatches) throws ProcessException {
        // An Integer limits the events to that step iteration; anything else takes them all.
        List<Event> events = (subprocessParallelMatches instanceof Integer)
            ? Storage.getStepEventData(pid, sid, ((Integer) subprocessParallelMatches).intValue(), evt, useVolatileTracking)
            : Storage.getStepEventData(pid, sid, evt, null, useVolatileTracking);
        int tracks = 0;
        StepPipeline pipe = new StepPipeline();
        try {
            for (Event e : events) {
                // Dead path events add neither data nor tracks.
                if (!isDeadPathTransition(e.getMetaData())) {
                    pipe.merge(e);
                    tracks += e.getMetaData().getTrackCount();
                }
            }
            pipe.setProcessData(rootOf(pid, qos), sid, Integer.valueOf(tryCount), loopCounter, frag);
        } catch (RuntimeException e) {
            MessageLogger.exceptionExecutionStep(pid, sid, null, PRTMessageConstants.SDC_TOPIPEERR, e, pid, sid);
            // NO_MSG makes the message that of the runtime exception.
            throw new ProcessException(e, PRTExceptionConstants.NO_MSG);
        }
        // The merged tracks become one. Three live inputs with a track each give -2, none gives
        // +1, and exactly one needs no update.
        if (updateTrack && tracks != 1) {
            InstanceManager.updateTrack(pid, 1 - tracks, qos.isVolatileTracking(), frag, qos, null);
        }
        return pipe.getPipe();
    }

    /** The input pipeline step sid was run with, rebuilt from its queued events and its state. */
    public static IData getPipe(String pid, String sid, QualityOfService qos, StepState stepState, PRTFragmentDef frag)
        throws ProcessException {
        // No event and no track update, so rebuilding a pipeline leaves the instance's tracks as
        // they are.
        return createStepPipe(null, false, qos, pid, sid, frag, stepState.getTryCount(), stepState.getLoopCounter(),
                              qos.isVolatileTracking(), null);
    }

    public static boolean isDeadPathTransition(EventMetaData md) {
        return md instanceof TransitionMetaData && ((TransitionMetaData) md).isDeadPath();
    }

    /** Queued events are known by identifier; their metadata is kept only for dynamic events. */
    private static boolean isDead(EventIdentifier id, EventMetaData md) {
        // A leading "!" on the event type marks a dead path.
        return (id.getEventType() != null && id.getEventType().startsWith("!")) || isDeadPathTransition(md);
    }

    private static boolean isTransition(EventIdentifier id, EventMetaData md) {
        String type = (id.getEventType() == null) ? "" : id.getEventType();
        // Transitions are recognized by their metadata or by the EID_TXEVT prefix, with or without
        // the dead path mark.
        return md instanceof TransitionMetaData || type.startsWith(PRTConstants.EID_TXEVT) || type.startsWith("!" + PRTConstants.EID_TXEVT);
    }

    private static String rootOf(String pid, QualityOfService qos) throws ProcessException {
        ProcessData stack = Storage.getProcessStack(pid, qos.isVolatileTracking());
        return (stack != null && stack.getRootInstance() != null) ? stack.getRootInstance() : pid;
    }

    /**
     * The end of a subprocess step runs when the transition from its launching step is queued
     * and every subprocess it waits for has returned its documents (for a parallel step, those of
     * the same step iteration).
     */
    private int dynamicJoin(Event evt) throws ProcessException {
        Map<EventIdentifier, EventMetaData> queued = Storage.getStepEventTypes(pid, sid, evt, useVolatileTracking);
        boolean parallel = stepDef.isParallelExecute();
        // A parallel step evaluated for an event looks only at that event's step iteration.
        // Otherwise -1 accepts any iteration.
        int iter = (evt != null && parallel) ? evt.getSubprocessStepIter() : -1;
        for (Map.Entry<EventIdentifier, EventMetaData> e : queued.entrySet()) {
            int launchIter = e.getKey().getSubprocessStepIter();
            // The first queued launch transition that qualifies decides, in the queue map's
            // iteration order.
            if (isTransition(e.getKey(), e.getValue()) && !isDead(e.getKey(), e.getValue())
                && (iter == -1 || launchIter == iter) && returned(e.getValue(), queued, parallel ? launchIter : -1)) {
                if (parallel) {
                    // Recorded so createStepPipe merges only that iteration's events.
                    subprocessParallelMatches = Integer.valueOf(launchIter);
                }
                MessageLogger.logExecution(getModelIdentifier(), pid, 5, PRTMessageConstants.SDC_JOIN_RSLT, pid, sid, "true");
                return PRTConstants.READY_FOR_EXECUTION;
            }
        }
        MessageLogger.logExecution(getModelIdentifier(), pid, 5, PRTMessageConstants.SDC_QUEUE_SZ, pid, sid, Integer.valueOf(queued.size()),
                                   queued.keySet(), "", "");
        return PRTConstants.NOT_READY_FOR_EXECUTION;
    }

    /** True when the returns the launch transition md waits for are all queued. */
    private boolean returned(EventMetaData md, Map<EventIdentifier, EventMetaData> queued, int iter) {
        if (md instanceof DynamicSubprocessTransitionMetaData) {
            DynamicSubprocessTransitionMetaData dmd = (DynamicSubprocessTransitionMetaData) md;
            // When not waiting, or with no return list, the queued launch transition is enough.
            if (!dmd.isWaitForSubprocess() || dmd.getReturnDocs() == null) {
                return true;
            }
            // entries "model/doc[:stepIter]:firstIndex,total"
            for (String entry : dmd.getReturnDocs().trim().split("\\s+")) {
                int range = entry.lastIndexOf(':');
                int slash = entry.lastIndexOf('/', range);
                // An entry without both a '/' and a ':' places no requirement.
                if (range < 0 || slash < 0) {
                    continue;
                }
                String model = entry.substring(0, slash);
                String doc = entry.substring(slash + 1, range);
                if (doc.indexOf(':') >= 0) {
                    doc = doc.substring(0, doc.indexOf(':'));
                }
                String[] firstTotal = entry.substring(range + 1).split(",");
                // Both parts must be integers separated by a comma; anything else throws out of
                // the join evaluation.
                int first = Integer.parseInt(firstTotal[0].trim());
                int total = Integer.parseInt(firstTotal[1].trim());
                Set<Integer> indexes = new LinkedHashSet<Integer>();
                for (Map.Entry<EventIdentifier, EventMetaData> e : queued.entrySet()) {
                    EventIdentifier id = e.getKey();
                    // A return with no subprocess model id counts for any model. Indexes outside
                    // first to first+total-1 are ignored.
                    if (!isTransition(id, e.getValue()) && isDoc(doc, id, e.getValue())
                        && (id.getSubprocessModelId() == null || id.getSubprocessModelId().equals(model))
                        && id.getSubprocessIndex() >= first && id.getSubprocessIndex() < first + total
                        && (iter == -1 || id.getSubprocessStepIter() == iter)) {
                        // Indexes go into a set, so two returns with the same index count once.
                        indexes.add(Integer.valueOf(id.getSubprocessIndex()));
                    }
                }
                if (indexes.size() < total) {
                    return false;
                }
            }
            return true;
        }
        // Without dynamic metadata, the launching step's returnDocs decide. None means waiting for
        // NULLDOC.
        BaseStep launcher = stepDef.getMatchingStep();
        String[] required = (launcher instanceof SubprocessStepDef) ? ((SubprocessStepDef) launcher).returnDocs : null;
        if (required == null || required.length == 0) {
            required = new String[] { PRTConstants.NULLDOC };
        }
        for (String doc : required) {
            boolean found = false;
            for (Map.Entry<EventIdentifier, EventMetaData> e : queued.entrySet()) {
                // One queued match per required document is enough.
                found |= !isTransition(e.getKey(), e.getValue()) && isDoc(doc, e.getKey(), e.getValue())
                    && (iter == -1 || e.getKey().getSubprocessStepIter() == iter);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** True when the queued document event is of doc type doc (with or without its folder) or named doc. */
    private static boolean isDoc(String doc, EventIdentifier id, EventMetaData md) {
        String type = core(id.getEventType());
        // A published document's own doc type replaces the one in the identifier.
        if (md instanceof PublishedDocMetaData && ((PublishedDocMetaData) md).getDocType() != null) {
            type = ((PublishedDocMetaData) md).getDocType();
        }
        // This is the text after the first ':', or the whole name when there is none. For example,
        // "ns:Order" also matches a type "Order".
        String bare = doc.substring(doc.indexOf(':') + 1);
        return doc.equals(type) || bare.equals(type.substring(type.indexOf(':') + 1))
            || (md instanceof PublishedDocMetaData && doc.equals(((PublishedDocMetaData) md).getDocName()));
    }

    /** True when the queued event is the join input called name. */
    private static boolean matches(String name, EventIdentifier id, EventMetaData md) {
        String type = core(id.getEventType());
        String logName = BaseStep.getLogSid(name);
        // Also compared by log sid, so a name may be a step id or its log sid.
        if (name.equals(type) || logName.equals(BaseStep.getLogSid(type))) {
            return true;
        }
        if (md instanceof TransitionMetaData) {
            String source = ((TransitionMetaData) md).getSourceStepId();
            // A transition is the input named by its source step.
            return source != null && logName.equals(BaseStep.getLogSid(source));
        }
        return isDoc(name, id, md);
    }

    /** The event type without its dead path mark and its kind prefix. */
    private static String core(String eventType) {
        String t = (eventType == null) ? "" : eventType;
        if (t.startsWith("!")) {
            t = t.substring(1);
        }
        // At most one prefix is stripped: the first that matches, in this order.
        for (String prefix : new String[] { PRTConstants.EID_TXEVT, PRTConstants.EID_PUB, PRTConstants.EID_TOEVT, PRTConstants.EID_TRACK }) {
            if (t.startsWith(prefix)) {
                return t.substring(prefix.length());
            }
        }
        return t;
    }

    /** The ids of the steps with a transition into this step, for a join of all inputs. */
    private List<String> incomingSteps() {
        Collection steps = ModelIndexer.getSteps(getModelIdentifier());
        // With nothing indexed, the fragment's steps and boundary events are scanned.
        if (steps.isEmpty()) {
            steps = new ArrayList(frag.getSteps());
            steps.addAll(frag.boundaryEvents.values());
        }
        List<String> sources = new ArrayList<String>();
        for (Object o : steps) {
            BaseStep step = (BaseStep) o;
            List<PRTTransitionOutputDef> outs = new ArrayList<PRTTransitionOutputDef>();
            PRTStepOutputDef[] outputs = step.getOutputs();
            for (int i = 0; outputs != null && i < outputs.length; i++) {
                if (outputs[i] instanceof PRTTransitionOutputDef) {
                    outs.add((PRTTransitionOutputDef) outputs[i]);
                }
            }
            // A gateway's default transition is an input too.
            if (step instanceof Gateway && ((Gateway) step).getDefaultTransition() != null) {
                outs.add(((Gateway) step).getDefaultTransition());
            }
            for (PRTTransitionOutputDef out : outs) {
                // Each source is listed once, in scan order.
                if (sid.equals(out.targetStepId) && !sources.contains(step.getStepId())) {
                    sources.add(step.getStepId());
                }
            }
        }
        return sources;
    }

    /** A parsed join expression: an input name, or an operator over its parts. */
    private static final class Join {
        private static final char AND = '&', OR = '|', XOR = '^';
        private final char op;
        private final String name;
        private final List<Join> parts = new ArrayList<Join>();
        private final String text;
        /**
         * Used only by the parser instance built from the text.
         */
        private int pos;

        private Join(char op, String name) {
            this.op = op;
            this.name = name;
            this.text = null;
        }

        private Join(String text) {
            this.op = 0;
            this.name = null;
            this.text = text;
        }

        static Join parse(String expression, StepDispatcherContext ctx) throws ProcessException {
            String e = expression.trim();
            // Only the whole expression counts, in any case, as a word or a single symbol. With no
            // incoming steps it is an error.
            char all = standalone(e);
            if (all != 0) {
                Join join = new Join(all, null);
                for (String source : ctx.incomingSteps()) {
                    join.parts.add(new Join((char) 0, source));
                }
                if (join.parts.isEmpty()) {
                    throw new ProcessException(PRTExceptionConstants.EXC_JP_BADSTDAL, expression);
                }
                return join;
            }
            Join parser = new Join(e);
            Join join = parser.level(0);
            parser.skip();
            if (parser.pos < e.length()) {
                // Text left after a full parse is an error; a stray ')' has its own message.
                throw (e.charAt(parser.pos) == ')') ? new ProcessException(PRTExceptionConstants.EXC_JP_BADP)
                                                    : new ProcessException(PRTExceptionConstants.EXC_JP_CHAR, String.valueOf(e.charAt(parser.pos)));
            }
            return join;
        }

        private static char standalone(String e) {
            String u = e.toUpperCase();
            return u.equals("AND") || u.equals("&") ? AND : u.equals("OR") || u.equals("|") ? OR : u.equals("XOR") || u.equals("^") ? XOR : 0;
        }

        /** Levels: 0 OR, 1 XOR, 2 AND, 3 name or parenthesis. */
        private Join level(int level) throws ProcessException {
            if (level == 3) {
                skip();
                if (pos < text.length() && text.charAt(pos) == '(') {
                    pos++;
                    Join inner = level(0);
                    skip();
                    if (pos >= text.length() || text.charAt(pos) != ')') {
                        throw new ProcessException(PRTExceptionConstants.EXC_JP_BADP2);
                    }
                    pos++;
                    return inner;
                }
                int start = pos;
                // A name ends at whitespace, a parenthesis, an operator symbol or an operator
                // keyword.
                while (pos < text.length() && " \t\r\n()&|^".indexOf(text.charAt(pos)) < 0 && !keywordAt(pos)) {
                    pos++;
                }
                if (start == pos) {
                    throw new ProcessException(PRTExceptionConstants.EXC_JP_CHAR,
                                               pos < text.length() ? String.valueOf(text.charAt(pos)) : "");
                }
                return new Join((char) 0, text.substring(start, pos));
            }
            // The lowest level binds loosest: "A | B ^ C & D" is A OR (B XOR (C AND D)).
            char op = (level == 0) ? OR : (level == 1) ? XOR : AND;
            Join first = level(level + 1);
            Join join = null;
            while (operator(op)) {
                if (join == null) {
                    // One node per chain, so "A & B & C" has three parts. A lone operand is
                    // returned unwrapped.
                    join = new Join(op, null);
                    join.parts.add(first);
                }
                join.parts.add(level(level + 1));
            }
            return (join == null) ? first : join;
        }

        /** Consumes operator op (as a symbol, doubled symbol or keyword) if it is next. */
        private boolean operator(char op) {
            skip();
            String word = (op == AND) ? "AND" : (op == OR) ? "OR" : "XOR";
            if (pos < text.length() && text.charAt(pos) == op) {
                // A doubled symbol such as "&&" counts as one operator.
                pos += (pos + 1 < text.length() && text.charAt(pos + 1) == op) ? 2 : 1;
                return true;
            }
            if (text.regionMatches(true, pos, word, 0, word.length()) && keywordAt(pos)) {
                pos += word.length();
                return true;
            }
            return false;
        }

        private boolean keywordAt(int at) {
            for (String word : new String[] { "AND", "OR", "XOR" }) {
                int end = at + word.length();
                // A keyword needs the start or whitespace before it, and whitespace or '(' after
                // it. So "ANDY" is a name, and a keyword at the very end is not recognized.
                if ((at == 0 || Character.isWhitespace(text.charAt(at - 1))) && text.regionMatches(true, at, word, 0, word.length())
                    && end < text.length() && (Character.isWhitespace(text.charAt(end)) || text.charAt(end) == '(')) {
                    return true;
                }
            }
            return false;
        }

        private void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        Set<String> names(Set<String> into) {
            if (name != null) {
                into.add(name);
            }
            for (Join part : parts) {
                part.names(into);
            }
            return into;
        }

        /**
         * TRUE, FALSE, or null while undecided. Inputs map a name to live (TRUE) or dead path
         * (FALSE); absent names have not arrived. With eager, XOR is decided by its first live input.
         */
        Boolean eval(Map<String, Boolean> inputs, boolean eager) {
            if (name != null) {
                // An absent name is undecided.
                return inputs.get(name);
            }
            int live = 0, dead = 0;
            for (Join part : parts) {
                Boolean value = part.eval(inputs, eager);
                if (value != null) {
                    if (value.booleanValue()) {
                        live++;
                    } else {
                        dead++;
                    }
                }
            }
            boolean complete = (live + dead == parts.size());
            if (op == AND) {
                // AND fails on the first dead part, even while other parts are pending.
                return (dead > 0) ? Boolean.FALSE : complete ? Boolean.TRUE : null;
            }
            if (op == XOR && eager && live > 0) {
                return Boolean.TRUE;
            }
            // OR, and XOR when not eager, decide only once every part has. For example, "A | B"
            // with A live and B absent stays null.
            return complete ? Boolean.valueOf(live > 0) : null;
        }
    }
}
