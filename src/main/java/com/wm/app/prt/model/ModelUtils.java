package com.wm.app.prt.model;

import com.wm.data.IDataCursor;

import java.util.Arrays;

/**
 * Helpers shared by the model classes for reading and writing their IData form. Values are
 * written as strings (booleans as "true"/"false", numbers in decimal), as PRTFragmentDef does;
 * reading also accepts Boolean and Number values.
 */
public final class ModelUtils {

    private ModelUtils() {
    }

    public static boolean neitherNullNorEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /** The value under key, or null when the key is absent. */
    public static Object get(IDataCursor cursor, String key) {
        return cursor.first(key) ? cursor.getValue() : null;
    }

    public static String getString(IDataCursor cursor, String key, String dflt) {
        if (!cursor.first(key)) {
            return dflt;
        }
        Object value = cursor.getValue();
        // A present key with a null value gives null, not dflt, so a written null overrides a
        // field default.
        return value == null ? null : value.toString();
    }

    public static boolean getBoolean(IDataCursor cursor, String key, boolean dflt) {
        Object value = get(cursor, key);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        // Strings are trimmed. Anything other than "true" in any case is false, for example "yes".
        return value == null ? dflt : Boolean.parseBoolean(value.toString().trim());
    }

    public static int getInt(IDataCursor cursor, String key, int dflt) {
        // Narrowed from long, so out-of-range values wrap: 4294967297 becomes 1. A Double 2.9
        // becomes 2.
        return (int) getLong(cursor, key, dflt);
    }

    public static long getLong(IDataCursor cursor, String key, long dflt) {
        Object value = get(cursor, key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Blank strings count as absent; other non-numbers throw NumberFormatException.
        if (value == null || value.toString().trim().length() == 0) {
            return dflt;
        }
        return Long.parseLong(value.toString().trim());
    }

    /** The array under key (an array of any element type), or null. */
    public static Object[] getArray(IDataCursor cursor, String key) {
        Object value = get(cursor, key);
        return (value instanceof Object[]) ? (Object[]) value : null;
    }

    /** The array under key copied into an array of the given type, or dflt when there is none. */
    public static <T> T[] getArray(IDataCursor cursor, String key, Class<T[]> type, T[] dflt) {
        Object[] values = getArray(cursor, key);
        // Copies into a new array of the given type; elements that do not fit throw
        // ArrayStoreException. A single value that is not an array yields dflt.
        return values == null ? dflt : Arrays.copyOf(values, values.length, type);
    }

    /** Appends key and value; booleans and numbers are written as strings. */
    public static void put(IDataCursor cursor, String key, Object value) {
        if (value instanceof Boolean || value instanceof Number) {
            value = value.toString();
        }
        cursor.insertAfter(key, value);
    }
}
