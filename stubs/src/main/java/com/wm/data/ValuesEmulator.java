// Stand-in of the host application server: key access to an IData without a cursor.
package com.wm.data;

public class ValuesEmulator {

	public static Object get(IData data, String key) {
		return data == null ? null : ((OrderedData) data).getValue(key);
	}

	public static String getString(IData data, String key) {
		return IDataUtil.asString(get(data, key));
	}

	/** Sets the entry in the given IData and returns that same IData. */
	public static Object put(IData data, String key, Object value) {
		((OrderedData) data).putValue(key, value);
		return data;
	}
}
