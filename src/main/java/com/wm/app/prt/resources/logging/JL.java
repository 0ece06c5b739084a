package com.wm.app.prt.resources.logging;

import com.wm.app.prt.resources.MessageUtil;
import com.wm.util.Config;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Journal logging of the engine's numbered messages. Each facility (general, execution,
 * debugger) has its own level: a message is written when its level is at or below the level
 * configured for its facility (2 errors, 3 instance lifecycle, 5 trace, 8 verbose). The texts
 * come from PRTMessageBundle under the keys built here; the debugger facility has no bundle
 * texts, so its texts are kept here.
 */
public final class JL {

    private static final String[] FACILITY = { "general", "execution", "debugger" };
    /**
     * These indexes select both the facility name in FACILITY and the level in levels.
     */
    private static final int GENERAL = 0, EXECUTION = 1, DEBUGGER = 2;
    /**
     * With the default of 4, levels 2 and 3 are written and levels 5 and 8 are not.
     */
    private static final int DEFAULT_LEVEL = 4;
    /**
     * Every facility uses 4 until init has run.
     */
    private static final int[] levels = { DEFAULT_LEVEL, DEFAULT_LEVEL, DEFAULT_LEVEL };

    private JL() {
    }

    /** Bundle key of general message n. */
    public static String general(int n) {
        return key(GENERAL, n);
    }

    /** Bundle key of execution message n. */
    public static String execution(int n) {
        return key(EXECUTION, n);
    }

    /** Text of debugger message n; this facility has no bundle, so the text is the message. */
    public static String debugger(int n) {
        // These texts are MessageFormat patterns, so a literal apostrophe in them must be doubled.
        switch (n) {
            case 43: return "Exception updating the debugger at the end of a loop iteration: {0}";
            case 1000: return "No step is selected (SelectedStepID) to step into.";
            case 1001: return "No step is selected (SelectedStepID) to step out of.";
            case 1003: return "No step is selected (SelectedStepID) to step over.";
            case 1004: return "Process debug information: {0}";
            case 1005: return "{0}: process instance started for debugging";
            case 1006: return "{0}: cleaning up debug information";
            case 1007: return "{0}: setting model breakpoints";
            case 1008: return "{0}, {1}: getting step pipeline of loop iteration {2}, step iteration {3}";
            case 1009: return "Step pipeline: {0}";
            case 1010: return "{0}, {1}: getting step input pipeline";
            case 1011: return "Step input pipeline: {0}";
            case 1012: return "{0}, {1}: setting step input pipeline";
            case 1013: return "{1}, {2}: exception resuming debugged step: {0}";
            case 5000: return "{1}, {3}: exception setting up debugging of the step in model {2}: {0}";
            case 5002: return "{1}, {2}: exception updating the debugger: {0}";
            case 5003: return "{1}: exception reading the process stack for the debugger: {0}";
            case 5004: return "{1}, {2}: exception in the debugger: {0}";
            // An unknown number still gives a text, and {0} makes its first argument visible.
            default: return "Debugger message " + n + " {0}";
        }
    }

    /**
     * Reads the facility levels from the server settings: watt.prt.log.level for all facilities,
     * watt.prt.log.level.general / .execution / .debugger for one.
     */
    public static void init() {
        // The common setting, or 4 when it is absent, is the fallback for each facility's own
        // setting. Example: a common setting of 5 and a debugger setting of 8 give general 5,
        // execution 5 and debugger 8.
        String all = Config.getProperty(String.valueOf(DEFAULT_LEVEL), "watt.prt.log.level");
        for (int f = 0; f < FACILITY.length; f++) {
            String value = Config.getProperty(all, "watt.prt.log.level." + FACILITY[f]);
            try {
                // A missing or non-numeric value throws here, including the NullPointerException
                // on null. That facility then falls back to 4, not to the common setting.
                levels[f] = Integer.parseInt(value.trim());
            } catch (RuntimeException e) {
                levels[f] = DEFAULT_LEVEL;
            }
        }
    }

    public static boolean isLogExecutionEnabled(int level) {
        // Lets callers skip building costly arguments when execution logging would drop them.
        return level <= levels[EXECUTION];
    }

    public static void logGeneral(int level, int msgNum, Object... args) {
        if (level <= levels[GENERAL]) {
            // The message text is built only after the level check passes.
            write(GENERAL, level, msgNum, MessageUtil.getGeneralMsg(msgNum, args));
        }
    }

    public static void logExecution(int level, int msgNum, Object... args) {
        if (level <= levels[EXECUTION]) {
            write(EXECUTION, level, msgNum, MessageUtil.getExecutionMsg(msgNum, args));
        }
    }

    public static void logDebugger(int level, int msgNum, Object... args) {
        if (level <= levels[DEBUGGER]) {
            write(DEBUGGER, level, msgNum, formatDebugger(msgNum, args));
        }
    }

    /** The debugger text of msgNum filled with args. */
    public static String formatDebugger(int msgNum, Object[] args) {
        return new MessageFormat(debugger(msgNum)).format(args == null ? new Object[0] : args);
    }

    private static String key(int facility, int n) {
        // Example: general(12) gives "prt.general.12".
        return "prt." + FACILITY[facility] + "." + n;
    }

    /** Writes one line to the server log (standard error, which keeps standard output free). */
    private static void write(int facility, int level, int msgNum, String text) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        // Example prefix: "[PRT.execution.305.5]", which is facility, message number and level.
        System.err.println(time + " [PRT." + FACILITY[facility] + "." + msgNum + "." + level + "] " + text);
    }
}
