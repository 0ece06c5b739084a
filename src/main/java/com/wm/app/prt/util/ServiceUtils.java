package com.wm.app.prt.util;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Helpers for the engine's services: required inputs and turning failures into ServiceExceptions. */
public final class ServiceUtils {

    /**
     * Tried in order, longest form first. SimpleDateFormat.parse need not consume the whole text,
     * so a shorter form tried first could accept just the date part and drop the time.
     */
    private static final String[] DATE_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

    private ServiceUtils() {
    }

    /** The String value of key; a missing or empty value is an error. */
    public static String getRequiredParam(IData pipe, String key) throws ServiceException {
        Object value = getRequiredObject(pipe, key);
        // A value of another type is taken by its toString, and an empty result counts as missing.
        String s = value.toString();
        if (s.length() == 0) {
            throw missing(key);
        }
        return s;
    }

    public static Object getRequiredObject(IData pipe, String key) throws ServiceException {
        Object value = null;
        if (pipe != null) {
            IDataCursor cursor = pipe.getCursor();
            value = IDataUtil.get(cursor, key);
            cursor.destroy();
        }
        // A null pipeline and an absent key give the same missing-parameter error.
        if (value == null) {
            throw missing(key);
        }
        return value;
    }

    /** A Date value, or a date text (ISO forms, or milliseconds since 1970). */
    public static Date getRequiredDate(IData pipe, String key) throws ServiceException {
        Object value = getRequiredObject(pipe, key);
        if (value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        // Text made only of digits is milliseconds since 1970; this is checked before the
        // patterns. Forms without an offset use the JVM's default time zone.
        if (text.matches("\\d+")) {
            return new Date(Long.parseLong(text));
        }
        for (String format : DATE_FORMATS) {
            try {
                // A new parser is made per attempt, since SimpleDateFormat keeps state while
                // parsing and is not safe to share between threads.
                SimpleDateFormat parser = new SimpleDateFormat(format);
                // Out-of-range fields such as month 13 are rejected instead of rolling over.
                parser.setLenient(false);
                return parser.parse(text);
            } catch (ParseException e) {
                // try the next form
            }
        }
        // Only the message is passed on; the parse errors are not attached as the cause.
        throw new ServiceException(new ProcessException(PRTExceptionConstants.EXC_BAD_PARAM_VAL, key, text).getMessage());
    }

    /**
     * Throws a ServiceException naming ifc:svcName, with e as its cause. A ServiceException is
     * thrown as it is, and so is an ISRuntimeException, which crosses service boundaries untouched.
     */
    public static void rethrow(Throwable e, String ifc, String svcName) throws ServiceException {
        if (e instanceof ISRuntimeException) {
            throw (ISRuntimeException) e;
        }
        if (e instanceof ServiceException) {
            throw (ServiceException) e;
        }
        String service = ifc + ":" + svcName;
        ServiceException se = new ServiceException(new ProcessException(PRTExceptionConstants.EXC_SVCERR, service).getMessage()
                                                   + " " + e.getLocalizedMessage());
        // The cause is set here because this constructor takes only a message.
        se.initCause(e);
        throw se;
    }

    private static ServiceException missing(String key) {
        return new ServiceException(new ProcessException(PRTExceptionConstants.EXC_MISSING_PARAM, key).getMessage());
    }
}
