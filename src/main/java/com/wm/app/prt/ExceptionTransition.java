package com.wm.app.prt;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Information about the exception that made a step take an exception transition, put into the
 * pipeline that travels along it.
 */
public final class ExceptionTransition {

    private ExceptionTransition() {
    }

    /**
     * Puts ExceptionTransitionInfo {SourceStepId, SourceStepIteration, ErrorMessage, ExceptionType}
     * into pipe (a new pipe when null) and returns the pipe.
     */
    public static IData addExceptionInfoToPipe(IData pipe, String exceptionType, String sourceStepId,
                                               Integer stepIter, String message) {
        // A given pipe is modified in place and returned, not copied.
        if (pipe == null) {
            pipe = IDataFactory.create();
        }
        IData info = IDataFactory.create();
        IDataCursor infoCursor = info.getCursor();
        IDataUtil.put(infoCursor, PRTConstants.KEY_EXCEPTION_TRANSITION_STEP, sourceStepId);
        // The iteration is stored as a string; null stays null.
        IDataUtil.put(infoCursor, PRTConstants.KEY_EXCEPTION_TRANSITION_STEP_ITERATION, stepIter == null ? null : stepIter.toString());
        IDataUtil.put(infoCursor, PRTConstants.KEY_EXCEPTION_TRANSITION_MESSAGE, message);
        IDataUtil.put(infoCursor, PRTConstants.KEY_EXCEPTION_TRANSITION_TYPE, exceptionType);
        infoCursor.destroy();
        IDataCursor pipeCursor = pipe.getCursor();
        // Any earlier ExceptionTransitionInfo in the pipe is replaced.
        IDataUtil.put(pipeCursor, PRTConstants.KEY_EXCEPTION_TRANSITION, info);
        pipeCursor.destroy();
        return pipe;
    }
}
