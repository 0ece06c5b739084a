// Stand-in of the host application server: static helpers over IData, addressed through a cursor.
package com.wm.data;

import java.io.IOException;
import java.lang.reflect.Array;

import com.wm.util.coder.IDataCodable;

/** The cursor only names the IData: look-ups search from the first entry. */
public final class IDataUtil {

	private IDataUtil() {
	}

	static OrderedData data(IDataCursor cursor) {
		return ((OrderedData.Cursor) cursor).owner();
	}

	public static Object get(IDataCursor cursor, String key) {
		return cursor == null ? null : data(cursor).getValue(key);
	}

	/** The String value; numbers and booleans give their text; other kinds give null. */
	public static String getString(IDataCursor cursor, String key) {
		return asString(get(cursor, key));
	}

	static String asString(Object v) {
		if (v == null || v instanceof String)
			return (String) v;
		if (v instanceof Number || v instanceof Boolean || v instanceof Character)
			return v.toString();
		return null;
	}

	public static String[] getStringArray(IDataCursor cursor, String key) {
		Object v = get(cursor, key);
		if (v == null || v instanceof String[])
			return (String[]) v;
		if (v instanceof Object[]) {
			Object[] a = (Object[]) v;
			String[] s = new String[a.length];
			for (int i = 0; i < a.length; i++)
				s[i] = a[i] == null ? null : a[i].toString();
			return s;
		}
		if (v instanceof String)
			return new String[] { (String) v };
		return null;
	}

	public static IData getIData(IDataCursor cursor, String key) {
		Object v = get(cursor, key);
		if (v instanceof IData)
			return (IData) v;
		if (v instanceof IDataCodable)
			return ((IDataCodable) v).getIData();
		return null;
	}

	public static IData[] getIDataArray(IDataCursor cursor, String key) {
		Object v = get(cursor, key);
		if (v == null || v instanceof IData[])
			return (IData[]) v;
		if (v instanceof IData)
			return new IData[] { (IData) v };
		if (v instanceof Object[]) {
			Object[] a = (Object[]) v;
			IData[] r = new IData[a.length];
			for (int i = 0; i < a.length; i++)
				r[i] = a[i] instanceof IDataCodable ? ((IDataCodable) a[i]).getIData() : (IData) a[i];
			return r;
		}
		return null;
	}

	public static Object[] getObjectArray(IDataCursor cursor, String key) {
		Object v = get(cursor, key);
		if (v == null || v instanceof Object[])
			return (Object[]) v;
		if (v.getClass().isArray()) {
			Object[] r = new Object[Array.getLength(v)];
			for (int i = 0; i < r.length; i++)
				r[i] = Array.get(v, i);
			return r;
		}
		return new Object[] { v };
	}

	/** True only for Boolean.TRUE or the text "true"; false when absent or anything else. */
	public static boolean getBoolean(IDataCursor cursor, String key) {
		return getBoolean(cursor, key, false);
	}

	public static boolean getBoolean(IDataCursor cursor, String key, boolean dflt) {
		Object v = get(cursor, key);
		if (v == null)
			return dflt;
		if (v instanceof Boolean)
			return (Boolean) v;
		return "true".equalsIgnoreCase(v.toString().trim());
	}

	public static int getInt(IDataCursor cursor, String key, int dflt) {
		Object v = get(cursor, key);
		if (v instanceof Number)
			return ((Number) v).intValue();
		try {
			return v == null ? dflt : Integer.parseInt(v.toString().trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	public static long getLong(IDataCursor cursor, String key, long dflt) {
		Object v = get(cursor, key);
		if (v instanceof Number)
			return ((Number) v).longValue();
		try {
			return v == null ? dflt : Long.parseLong(v.toString().trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/** Replaces the value of the first entry with the key, or appends a new entry. */
	public static void put(IDataCursor cursor, String key, Object value) {
		data(cursor).putValue(key, value);
	}

	public static void putInt(IDataCursor cursor, String key, int value) {
		put(cursor, key, Integer.toString(value));
	}

	/** Removes the first entry with the key; a cursor standing elsewhere keeps its entry. */
	public static void remove(IDataCursor cursor, String key) {
		data(cursor).removeKey(key);
	}

	/** Copies every entry of src into dst, replacing dst's values of the same keys. */
	public static void merge(IData src, IData dst) {
		if (src == null || dst == null)
			return;
		OrderedData d = (OrderedData) dst;
		for (OrderedData.Entry e : ((OrderedData) src).snapshot())
			d.putValue(e.key, e.value);
	}

	/** A copy of the top level; values are shared. */
	public static IData clone(IData src) {
		if (src == null)
			return null;
		OrderedData d = new OrderedData();
		for (OrderedData.Entry e : ((OrderedData) src).snapshot())
			d.entries.add(new OrderedData.Entry(e.key, e.value));
		return d;
	}

	/** Copies nested IData and arrays; other objects are shared by reference. */
	public static IData deepClone(IData src) throws IOException {
		return (IData) deepCopy(src);
	}

	private static Object deepCopy(Object v) {
		if (v instanceof OrderedData) {
			OrderedData d = new OrderedData();
			for (OrderedData.Entry e : ((OrderedData) v).snapshot())
				d.entries.add(new OrderedData.Entry(e.key, deepCopy(e.value)));
			return d;
		}
		if (v instanceof Object[]) {
			Object[] a = ((Object[]) v).clone();
			for (int i = 0; i < a.length; i++)
				a[i] = deepCopy(a[i]);
			return a;
		}
		return v;
	}
}
