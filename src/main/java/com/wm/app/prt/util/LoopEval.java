package com.wm.app.prt.util;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.model.LoopCharacteristic;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.data.IData;
import com.wm.lang.flow.MalformedExpressionException;

/**
 * Decides whether a looping step or container runs (again). A loop runs while its condition
 * holds and, when it has a maximum (above 0), fewer than maximum iterations have run. Only a loop
 * that tests before each iteration can skip its first one; a loop with neither condition nor
 * maximum runs once.
 */
public final class LoopEval {

    private LoopEval() {
    }

    /** The test at loop entry, before the first iteration. */
    public static boolean continueLoop(LoopCharacteristic lc, IData pipe) throws ProcessException {
        // Only a test-before loop with a condition can skip its first iteration. Every other loop
        // enters.
        return !(lc.testBefore && hasCondition(lc)) || condition(lc, pipe);
    }

    /** The test after iteration loopCounter (counted from 1) has run. */
    public static boolean continueLoop(LoopCharacteristic lc, IData pipe, int loopCounter) throws ProcessException {
        // The maximum is checked first, so once it is reached the condition is not evaluated. With
        // maximum 3, the test after iteration 3 stops the loop.
        if (lc.maximum > 0 && loopCounter >= lc.maximum) {
            return false;
        }
        if (!hasCondition(lc)) {
            // Without a condition the loop repeats up to its maximum. With no maximum it stops
            // after one iteration.
            return lc.maximum > 0;
        }
        return condition(lc, pipe);
    }

    private static boolean hasCondition(LoopCharacteristic lc) {
        // A blank condition counts as none.
        return lc.condition != null && lc.condition.trim().length() > 0;
    }

    private static boolean condition(LoopCharacteristic lc, IData pipe) throws ProcessException {
        try {
            return PRTExpressionEval.evalToBoolean(lc.condition, pipe);
        } catch (MalformedExpressionException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_EVAL_ERROR, lc.condition);
        }
    }
}
