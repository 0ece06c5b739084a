// Stand-in of the host application server: small array helpers.
package com.wm.util;

import java.util.Arrays;

public class ArrayUtils {

	/** The arguments as an array; ary((Object[]) null) gives null. */
	public static Object[] ary(Object... args) {
		return args;
	}

	/** A new array: a followed by s; a null array gives {s}. */
	public static String[] addToStringArray(String[] a, String s) {
		if (a == null)
			return new String[] { s };
		String[] r = Arrays.copyOf(a, a.length + 1);
		r[a.length] = s;
		return r;
	}

	public static Integer[] addToIntegerArray(Integer[] a, Integer i) {
		if (a == null)
			return new Integer[] { i };
		Integer[] r = Arrays.copyOf(a, a.length + 1);
		r[a.length] = i;
		return r;
	}
}
