// Stand-in of the host application server: a cursor over an IData.
package com.wm.data;

/** A position in an IData; a fresh cursor stands before the first entry. */
public interface IDataCursor {
	boolean first();
	boolean first(String key);
	boolean next();
	boolean next(String key);
	boolean last();
	String getKey();
	Object getValue();
	void setValue(Object value);
	/** Inserts after the current entry (at the end when not positioned) and moves onto it. */
	void insertAfter(String key, Object value);
	void destroy();
}
