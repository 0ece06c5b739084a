// Stand-in of the host application server: a document filter and its evaluation.
package com.wm.msg;

import java.util.ArrayList;
import java.util.List;

import com.wm.data.IData;
import com.wm.util.IsUtils;

/**
 * Filter text: comparisons joined by && / and, || / or, negated by ! / not, grouped by ( ).
 * A comparison is "operand [op operand]" with operands %path/in/document%, "text", 'text' or a
 * number, and op one of = == != <> L_EQUALS L_NOT_EQUALS < <= > >=. An operand alone is true when
 * it is present and not "", "false" or null. An empty or missing filter matches everything; a
 * filter that does not parse matches nothing.
 */
public class Filter {

	private final String source;
	private List<String> tokens;
	private int pos;

	public Filter(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	public synchronized boolean matches(IData doc) {
		if (source == null || source.trim().isEmpty())
			return true;
		try {
			if (tokens == null)
				tokens = tokenize(source);
			pos = 0;
			boolean r = or(doc);
			if (pos != tokens.size())
				throw new IllegalArgumentException("unexpected " + tokens.get(pos));
			return r;
		} catch (RuntimeException e) {
			System.err.println("filter \"" + source + "\" cannot be evaluated: " + e.getMessage());
			return false;
		}
	}

	private static List<String> tokenize(String s) {
		List<String> out = new ArrayList<>();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '%' || c == '"' || c == '\'') {
				int end = s.indexOf(c, i + 1);
				if (end < 0)
					throw new IllegalArgumentException("unterminated " + c);
				out.add(s.substring(i, end + 1));
				i = end + 1;
			} else if ("()".indexOf(c) >= 0) {
				out.add(String.valueOf(c));
				i++;
			} else if ("=!<>&|".indexOf(c) >= 0) {
				int j = i + 1;
				while (j < s.length() && "=<>&|".indexOf(s.charAt(j)) >= 0)
					j++;
				out.add(s.substring(i, j));
				i = j;
			} else {
				int j = i;
				while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "()=!<>&|%\"'".indexOf(s.charAt(j)) < 0)
					j++;
				out.add(s.substring(i, j));
				i = j;
			}
		}
		return out;
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	private boolean or(IData doc) {
		boolean r = and(doc);
		while ("||".equals(peek()) || "or".equalsIgnoreCase(String.valueOf(peek()))) {
			pos++;
			r = and(doc) | r;
		}
		return r;
	}

	private boolean and(IData doc) {
		boolean r = unary(doc);
		while ("&&".equals(peek()) || "and".equalsIgnoreCase(String.valueOf(peek()))) {
			pos++;
			r = unary(doc) & r;
		}
		return r;
	}

	private boolean unary(IData doc) {
		String t = peek();
		if ("!".equals(t) || "not".equalsIgnoreCase(String.valueOf(t))) {
			pos++;
			return !unary(doc);
		}
		if ("(".equals(t)) {
			pos++;
			boolean r = or(doc);
			if (!")".equals(peek()))
				throw new IllegalArgumentException("missing )");
			pos++;
			return r;
		}
		String left = operand(doc);
		String op = peek();
		if (op == null || !isOperator(op))
			return left != null && !"".equals(left) && !"false".equals(left);
		pos++;
		return compare(left, op, operand(doc));
	}

	private static boolean isOperator(String t) {
		switch (t) {
		case "=": case "==": case "!=": case "<>": case "<": case "<=": case ">": case ">=":
		case "L_EQUALS": case "L_NOT_EQUALS":
			return true;
		default:
			return false;
		}
	}

	/** The operand's value as text; null when a path is absent. */
	private String operand(IData doc) {
		String t = peek();
		if (t == null)
			throw new IllegalArgumentException("operand missing");
		pos++;
		char c = t.charAt(0);
		if (c == '"' || c == '\'')
			return t.substring(1, t.length() - 1);
		if (c == '%')
			return IsUtils.accessStringVariableInQName(doc, t.substring(1, t.length() - 1));
		if (Character.isDigit(c) || c == '-' || c == '.')
			return t;
		if (t.equals("null"))
			return null;
		if (t.equals("true") || t.equals("false"))
			return t;
		throw new IllegalArgumentException("unexpected " + t);
	}

	private static boolean compare(String a, String op, String b) {
		if (op.equals("!=") || op.equals("<>") || op.equals("L_NOT_EQUALS"))
			return !compare(a, "==", b);
		if (a == null || b == null)
			return a == b && (op.equals("=") || op.equals("==") || op.equals("L_EQUALS"));
		if (op.equals("L_EQUALS"))
			return a.equals(b);
		Double x = number(a), y = number(b);
		int cmp = x != null && y != null ? Double.compare(x, y) : a.compareTo(b);
		switch (op) {
		case "<": return cmp < 0;
		case "<=": return cmp <= 0;
		case ">": return cmp > 0;
		case ">=": return cmp >= 0;
		default: return cmp == 0;
		}
	}

	private static Double number(String s) {
		try {
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
