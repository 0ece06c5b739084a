// Stand-in of the host application server: the legacy pipeline, an IData with put.
package com.wm.util;

import com.wm.data.OrderedData;

public class Values extends OrderedData {

	public Values() {
	}

	public Object put(String key, Object value) {
		putValue(key, value);
		return value;
	}
}
