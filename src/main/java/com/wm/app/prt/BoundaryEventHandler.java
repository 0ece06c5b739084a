package com.wm.app.prt;

import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.BoundaryErrorEvent;
import com.wm.app.prt.model.BoundaryEvent;
import com.wm.app.prt.model.BoundaryMessageEvent;
import com.wm.app.prt.model.BoundarySignalEvent;
import com.wm.app.prt.model.BoundaryTimerEvent;
import com.wm.app.prt.model.IMessageCatch;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.Subprocess;
import com.wm.app.prt.storage.StepState;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Boundary events attached to steps and containers. An error (or a message or signal thrown
 * inside) is caught by the boundary events of the step itself and then of the enclosing
 * containers, nearest first; a boundary event on an inline subprocess belongs to the parent
 * instance. Taking a boundary event sends a transition, holding a new track, to the boundary
 * step, which then interrupts the attached step if it is an interrupting one.
 */
public final class BoundaryEventHandler {

    private BoundaryEventHandler() {
    }

    /** The boundary error event of step or of its nearest enclosing container; null when none. */
    public static BoundaryErrorEvent getBoundaryErrorEvent(BaseStep step) {
        // Walks from the step itself outward, so an error event on the step shadows any on its
        // containers. Within one level, the first error event in getBoundaryEvents order is
        // returned.
        for (BaseStep level = step; level != null; level = container(level)) {
            for (BoundaryEvent be : level.getBoundaryEvents()) {
                if (be instanceof BoundaryErrorEvent) {
                    return (BoundaryErrorEvent) be;
                }
            }
        }
        return null;
    }

    /**
     * The instance that owns the level of be, walking from step stepId of instance pid out through
     * its containers; leaving an inline subprocess moves to the parent instance of the stack.
     */
    public static String getBoundaryPid(String stepId, String pid, BoundaryEvent be, ProcessData stack, PRTFragmentDef frag) {
        // With no stack, parent stays -1 and the pid passed in is returned unchanged.
        String[] parents = (stack == null) ? null : stack.getParentInstanceStack();
        int parent = (parents == null) ? -1 : parents.length - 1;
        // The walk stops at the level be is attached to. If be is attached to no level, it runs to
        // the outermost container and returns whatever pid it reached.
        for (BaseStep level = frag.getStep(stepId); level != null; level = container(level)) {
            if (isAttachedTo(be, level)) {
                break;
            }
            BaseStep outer = container(level);
            // Moves up one instance only when the next level out is an inline Subprocess and the
            // stack's parent step type is 3. Parents are taken from the end of the stack, nearest
            // first. For example, with parents {"A","B"}, crossing two such levels gives "B", then
            // "A". Once the stack runs out, the pid stays put.
            if (outer instanceof Subprocess && parent >= 0 && stack.getParentStepType() == 3) {
                pid = parents[parent--];
            }
        }
        return pid;
    }

    /**
     * The pipeline for the boundary error event be of failing step sdef. When be is attached to an
     * enclosing container, it is the stored input of the container's start step, with the error.
     */
    public static IData getBoundaryErrorEventPipe(String pid, BoundaryErrorEvent be, IData pipe, BaseStep sdef, Integer stepIter,
                                                  String errorType, Throwable t, QualityOfService qos) throws ProcessException {
        BaseStep attached = attachedStep(be);
        // The failing step keeps its own pipe when be is attached to that step, or when the
        // attached step is not a hidden container start step.
        if (attached == null || attached == sdef || !attached.isHiddenStartStep()) {
            return pipe;
        }
        StepState stepState = Storage.getStepState(pid, attached.getStepId(), qos.isVolatileTracking());
        IData containerPipe = StepDispatcherContext.getPipe(pid, attached.getStepId(), qos, stepState, attached.getFrag());
        // The error info is added only when there is a throwable. The exception transition info
        // below is added either way.
        if (t != null) {
            IDataCursor cursor = containerPipe.getCursor();
            IDataUtil.put(cursor, PRTConstants.KEY_PERROR, IntegrationServer.getErrorInfo(t));
            cursor.destroy();
        }
        return ExceptionTransition.addExceptionInfoToPipe(containerPipe, errorType, sdef.getLogSid(), stepIter,
                                                          t != null ? t.getLocalizedMessage() : null);
    }

    /**
     * Sends the transition into boundary step be of instance boundaryEventPid, as a new track. The
     * source is the step inside a container that caused it, otherwise the step be is attached to.
     */
    public static void handleTransitions(PRTFragmentDef frag, String boundaryEventPid, BaseStep containedStepDef, BoundaryEvent be,
                                         IData pipe, QualityOfService qos, boolean isDebug) throws ProcessException {
        // A step inside a container takes precedence as the source, so the transition names the
        // step that actually failed.
        String source = (containedStepDef != null) ? containedStepDef.getStepId() : be.getAttachedToStepId();
        // The track is updated before the transition is sent, so the instance already counts it
        // when the boundary step is handled.
        InstanceManager.updateTrack(boundaryEventPid, 1, qos.isVolatileTracking(), frag, qos, null);
        EventPublish.sendTx(boundaryEventPid, frag.getModelIdentifier(), frag, source, frag.fragmentId, be.getStepId(),
                            null, pipe, qos.isVolatileTransitions(), true, Integer.valueOf(1));
    }

    /** True when step has an interrupting boundary event. */
    public static boolean hasCancelEvent(BaseStep step) {
        // Only the step's own events count, not its containers'. A cancelling event of any kind is
        // enough.
        for (BoundaryEvent be : step.getBoundaryEvents()) {
            if (be.isCancelActivity()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the events attached directly to step are returned. A null step gives an empty list,
     * never null.
     */
    public static List<BoundaryTimerEvent> getBoundaryTimerEvents(BaseStep step) {
        List<BoundaryTimerEvent> timers = new ArrayList<BoundaryTimerEvent>();
        if (step != null) {
            for (BoundaryEvent be : step.getBoundaryEvents()) {
                if (be instanceof BoundaryTimerEvent) {
                    timers.add((BoundaryTimerEvent) be);
                }
            }
        }
        return timers;
    }

    /** The boundary message events of the containers around step that catch doc of docType. */
    public static List<BoundaryMessageEvent> getBoundaryMessageEvent(BaseStep step, String docType, IData doc) {
        List<BoundaryMessageEvent> caught = new ArrayList<BoundaryMessageEvent>();
        // Starts at the container, not the step itself, unlike the error lookup. Every matching
        // event is collected, nearest container first.
        for (BaseStep level = container(step); level != null; level = container(level)) {
            for (BoundaryEvent be : level.getBoundaryEvents()) {
                if (be instanceof BoundaryMessageEvent && catches((IMessageCatch) be, null, docType, doc)) {
                    caught.add((BoundaryMessageEvent) be);
                }
            }
        }
        return caught;
    }

    /** The boundary signal events of the containers around step that catch signal docName of docType. */
    public static List<BoundarySignalEvent> getBoundarySignalEvent(BaseStep step, String docName, String docType, IData doc) {
        List<BoundarySignalEvent> caught = new ArrayList<BoundarySignalEvent>();
        for (BaseStep level = container(step); level != null; level = container(level)) {
            for (BoundaryEvent be : level.getBoundaryEvents()) {
                if (be instanceof BoundarySignalEvent && catches((IMessageCatch) be, docName, docType, doc)) {
                    caught.add((BoundarySignalEvent) be);
                }
            }
        }
        return caught;
    }

    private static boolean catches(IMessageCatch be, String docName, String docType, IData doc) {
        // A null docType catches nothing.
        if (docType == null || !docType.equals(be.getDocType())) {
            return false;
        }
        // The names are compared only when both sides have one, so a null name on either side
        // matches any name.
        if (docName != null && be.getDocName() != null && !docName.equals(be.getDocName())) {
            return false;
        }
        String filter = be.getFilter();
        // A missing or blank filter accepts every document.
        if (filter == null || filter.trim().length() == 0) {
            return true;
        }
        try {
            return PRTExpressionEval.evalToBoolean(filter, doc);
        } catch (Exception e) {
            return false;
        }
    }

    /** The step standing for the enclosing container of step: its hidden start step, or the inline subprocess. */
    private static BaseStep container(BaseStep step) {
        // There is no container for a null step, a step with no container id, or a step with no
        // fragment.
        if (step == null || step.getContainerId() == null || step.getFrag() == null) {
            return null;
        }
        BaseStep start = step.getContainerStartStep();
        // Falls back to the step with the container's id when there is no start step, or when step
        // is that start step itself.
        if (start == null || start == step) {
            start = step.getFrag().getStep(step.getContainerId());
        }
        // Returning null instead of step itself ends the outward walks, which would otherwise loop
        // forever.
        return (start == step) ? null : start;
    }

    private static BaseStep attachedStep(BoundaryEvent be) {
        PRTFragmentDef frag = be.getFrag();
        if (frag == null || be.getAttachedToStepId() == null) {
            return null;
        }
        // The hidden start step comes first. For attached id "S1", "S1_Start" is tried, then "S1".
        BaseStep attached = frag.getStep(be.getAttachedToStepId() + "_Start");
        return (attached != null) ? attached : frag.getStep(be.getAttachedToStepId());
    }

    private static boolean isAttachedTo(BoundaryEvent be, BaseStep step) {
        String attachedTo = be.getAttachedToStepId();
        // Either the step id or the log sid may match.
        return attachedTo != null && (attachedTo.equals(step.getStepId()) || attachedTo.equals(step.getLogSid()));
    }
}
