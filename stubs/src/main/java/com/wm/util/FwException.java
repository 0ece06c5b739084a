// Stand-in of the host application server: exception text helpers.
package com.wm.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class FwException {

	/** The stack trace of t as text. */
	public static String stack(Throwable t) {
		if (t == null)
			return "";
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
