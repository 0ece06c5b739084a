package com.wm.app.prt.debugger;

/**
 * A step the debugger holds. The user lets it go on with a plain resume, or with step over, into
 * or out, which decide where its track stops next.
 */
public class DebugStep {

    private final DebugRun run;
    private final StepId stepId;
    private final DebugStepContext context;
    private final String trackId;
    /** Where the track stops once this step is let go; see DebugRun.NO_STOP. */
    private int nextStop = DebugRun.NO_STOP;
    /**
     * This is set under the run's lock and read both with and without it.
     */
    private volatile boolean released;

    DebugStep(DebugRun run, StepId stepId, DebugStepContext context, String trackId) {
        this.run = run;
        this.stepId = stepId;
        this.context = context;
        this.trackId = trackId;
    }

    public StepId getStepId() {
        return stepId;
    }

    public String getRunId() {
        return run.getRunId();
    }

    public String getTrackId() {
        return trackId;
    }

    /** Stop at the next step on this level (steps of called and sub processes run through). */
    public void stepOver() {
        // A process that is not known counts as depth 0.
        nextStop = run.getDepth(stepId.getPid());
    }

    /** Stop at the very next step, inside a called or sub process too. */
    public void stepIn() {
        nextStop = Integer.MAX_VALUE;
    }

    /** Run until the current process level ends, then stop at the next step of the caller. */
    public void stepOut() {
        // At depth 0 this gives -1, which is NO_STOP, so the run then stops only at breakpoints.
        nextStop = run.getDepth(stepId.getPid()) - 1;
    }

    /**
     * The context to dispatch the step with. Handing it out lets the step go: it is about to be
     * dispatched again, and its track stops next as stepOver/stepIn/stepOut asked (nowhere but at
     * breakpoints after a plain resume).
     */
    public DebugStepContext getContext() {
        // Every call lets the step go again and sets the go flag again, so call this once per
        // dispatch.
        run.release(this);
        return context;
    }

    DebugStepContext context() {
        return context;
    }

    int getNextStop() {
        return nextStop;
    }

    boolean isReleased() {
        return released;
    }

    void setReleased() {
        released = true;
    }
}
