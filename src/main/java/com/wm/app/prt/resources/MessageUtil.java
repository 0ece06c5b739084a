package com.wm.app.prt.resources;

import com.wm.app.prt.resources.logging.JL;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized texts of the general and execution messages of PRTMessageBundle, filled with their
 * arguments. Never throws: a missing text gives the key and the arguments.
 */
public final class MessageUtil {

    private static final String BUNDLE = "com.wm.app.prt.resources.PRTMessageBundle";

    private MessageUtil() {
    }

    public static String getGeneralMsg(int msgNum, Object... args) {
        return getMsg(null, JL.general(msgNum), args);
    }

    public static String getGeneralMsg(Locale locale, int msgNum) {
        return getMsg(locale, JL.general(msgNum), null);
    }

    public static String getGeneralMsg(Locale locale, int msgNum, Object[] args) {
        return getMsg(locale, JL.general(msgNum), args);
    }

    public static String getExecutionMsg(int msgNum, Object[] args) {
        return getMsg(null, JL.execution(msgNum), args);
    }

    /** The text of key in the given locale (default locale when null) filled with args. */
    public static String getMsg(Locale locale, String key, Object[] args) {
        // A null locale resolves to the JVM default at the time of the call.
        Locale l = (locale == null) ? Locale.getDefault() : locale;
        try {
            String pattern = ResourceBundle.getBundle(BUNDLE, l).getString(key);
            // Null args become an empty array. MessageFormat then leaves a placeholder such as {0}
            // in the text as it is.
            return new MessageFormat(pattern, l).format(args == null ? new Object[0] : args);
        } catch (MissingResourceException | IllegalArgumentException e) {
            return key + (args == null ? "" : " " + Arrays.toString(args));
        }
    }
}
