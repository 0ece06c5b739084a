/*
 * Renders an IData as indented text. It walks the document with a cursor and recurses into nested
 * IData values and arrays, adding two spaces of indent at each level.
 */
package com.wm.app.prt.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/** Readable dumps of pipelines for the logs. */
public final class MiscUtils {

    private MiscUtils() {
    }

    /** One line per entry, nested documents and arrays indented; "null" for a null pipeline. */
    public static String formatIData(IData data) {
        if (data == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder();
        // Top-level entries start at two spaces, and each one begins with a line break, so a
        // non-empty result starts with a newline.
        format(b, data, "  ");
        return b.toString();
    }

    private static void format(StringBuilder b, IData data, String indent) {
        IDataCursor cursor = data.getCursor();
        while (cursor.next()) {
            b.append('\n').append(indent).append(cursor.getKey()).append(" = ");
            formatValue(b, cursor.getValue(), indent);
        }
        cursor.destroy();
    }

    private static void formatValue(StringBuilder b, Object value, String indent) {
        if (value instanceof IData) {
            b.append('{');
            format(b, (IData) value, indent + "  ");
            b.append('\n').append(indent).append('}');
        } else if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            b.append('[');
            for (int i = 0; i < values.length; i++) {
                // Each element is labelled with its index, for example "[0] " then "[1] ", one
                // level deeper than the bracket.
                b.append('\n').append(indent).append("  [").append(i).append("] ");
                formatValue(b, values[i], indent + "  ");
            }
            b.append('\n').append(indent).append(']');
        } else if (value instanceof byte[]) {
            // Byte arrays are shown only by their length, for example byte[16], never by their
            // contents.
            b.append("byte[").append(((byte[]) value).length).append(']');
        } else {
            // Every other value goes through append(Object): null prints as "null", and anything
            // else prints its toString.
            b.append(value);
        }
    }
}
