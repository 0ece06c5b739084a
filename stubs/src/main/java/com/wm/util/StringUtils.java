// Stand-in of the host application server: string helpers.
package com.wm.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

	public static boolean neitherNullNorEmpty(String s) {
		return s != null && s.length() > 0;
	}

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/** The elements joined by sep; a null array gives null. */
	public static String stringArrayToString(String[] a, char sep) {
		if (a == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length; i++) {
			if (i > 0)
				sb.append(sep);
			sb.append(a[i]);
		}
		return sb.toString();
	}

	/** The parts of s between separators (empty parts dropped); null gives null. */
	public static String[] stringArrayFromString(String s, char sep) {
		if (s == null)
			return null;
		List<String> parts = new ArrayList<>();
		int start = 0;
		for (int i = 0; i <= s.length(); i++) {
			if (i == s.length() || s.charAt(i) == sep) {
				String p = s.substring(start, i).trim();
				if (!p.isEmpty())
					parts.add(p);
				start = i + 1;
			}
		}
		return parts.toArray(new String[0]);
	}

	public static String integerArrayToString(Integer[] a, char sep) {
		return a == null ? null : stringArrayToString(java.util.Arrays.stream(a).map(String::valueOf).toArray(String[]::new), sep);
	}

	public static Integer[] integerArrayFromString(String s, char sep) {
		String[] p = stringArrayFromString(s, sep);
		if (p == null)
			return null;
		Integer[] r = new Integer[p.length];
		for (int i = 0; i < p.length; i++)
			r[i] = "null".equals(p[i]) ? null : Integer.valueOf(p[i]);
		return r;
	}
}
