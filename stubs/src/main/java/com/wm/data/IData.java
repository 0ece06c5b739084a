// Stand-in of the host application server: the pipeline data interface.
package com.wm.data;

/** An ordered key/value store read and written through cursors. */
public interface IData {
	IDataCursor getCursor();
}
