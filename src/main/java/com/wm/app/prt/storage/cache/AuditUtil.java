package com.wm.app.prt.storage.cache;

/**
 * Helpers for values written to the audit tables.
 */
public final class AuditUtil {

    private AuditUtil() {}

    /**
     * Cut a value to the width of its column.
     *
     * @param value  the value, may be null
     * @param maxLen the maximum number of characters
     * @return the value, shortened to maxLen characters if it is longer
     */
    public static String trimField(String value, int maxLen) {
        // Null and values within the width come back unchanged; "abcdef" with maxLen 4 gives
        // "abcd". A negative maxLen makes substring throw.
        if (value == null || value.length() <= maxLen) {
            return value;
        }
        return value.substring(0, maxLen);
    }
}
