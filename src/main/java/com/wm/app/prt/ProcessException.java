package com.wm.app.prt;

import com.wm.app.prt.resources.PRTExceptionConstants;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The engine's checked exception. The key names a pattern of PRTExceptionBundle; the text is the
 * pattern filled with the arguments by index. A key with no text (NO_MSG) and a cause gives the
 * cause's message instead.
 */
public class ProcessException extends Exception {

    private static final long serialVersionUID = 1L;
    private static final String BUNDLE = "com.wm.app.prt.resources.PRTExceptionBundle";

    private final String key;
    private final Object[] args;

    public ProcessException(String key, Object... args) {
        this(null, key, args);
    }

    public ProcessException(Throwable cause, String key, Object... args) {
        // The key becomes the stored message. Both overrides below format it instead, and fall
        // back to the key only when the bundle has no pattern and there is no cause.
        super(key, cause);
        this.key = key;
        this.args = args;
    }

    public String getMessage() {
        return format(Locale.getDefault());
    }

    public String getLocalizedMessage() {
        // A null locale makes the lookup use the default locale, so both messages come from the
        // same bundle.
        return format(null);
    }

    private String format(Locale locale) {
        String pattern;
        try {
            ResourceBundle bundle = (locale == null) ? ResourceBundle.getBundle(BUNDLE) : ResourceBundle.getBundle(BUNDLE, locale);
            pattern = bundle.getString(key);
        } catch (MissingResourceException | NullPointerException e) {
            pattern = null;
        }
        if ((pattern == null || pattern.length() == 0) && getCause() != null) {
            return getCause().getLocalizedMessage();
        }
        if (pattern == null) {
            return key;
        }
        // The NO_MSG pattern is returned as is, without MessageFormat, so quotes and braces in it
        // stay literal.
        if (PRTExceptionConstants.NO_MSG.equals(key)) {
            return pattern;
        }
        // Arguments fill {0}, {1} and so on by index. A null array formats as no arguments, so
        // those placeholders stay in the text.
        return new MessageFormat(pattern).format(args == null ? new Object[0] : args);
    }
}
