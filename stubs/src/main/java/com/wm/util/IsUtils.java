// Stand-in of the host application server: pipeline path access and namespace look-up.
package com.wm.util;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class IsUtils {

	/**
	 * The value at a key path "a/b/c" of nested IData; null when any step is missing. Empty parts
	 * (a leading, doubled or trailing "/") are skipped.
	 */
	public static Object accessVariableInQName(IData data, String qname) {
		Object v = data;
		for (String key : qname.split("/")) {
			if (key.isEmpty())
				continue;
			if (!(v instanceof IData))
				return null;
			IDataCursor c = ((IData) v).getCursor();
			v = IDataUtil.get(c, key);
			c.destroy();
		}
		return v;
	}

	public static String accessStringVariableInQName(IData data, String qname) {
		Object v = accessVariableInQName(data, qname);
		return v == null ? null : v.toString();
	}

	/** True when a node (service, document type, trigger) of that name is registered. */
	public static boolean nodeExists(String nsName) {
		return nsName != null && Namespace.current().getNode(nsName) != null;
	}
}
