/*
 * Evaluates a condition string with a recursive-descent parser. The chain runs or, then and, then
 * not, then comparison, then operand, and operand recurses back into or for parentheses. One
 * instance holds the text and a read position that every step advances, so each instance serves a
 * single evaluation. Values pass upward as Objects (pipeline values, strings, Booleans or null),
 * and truth turns them into booleans only where a logical operator or the final result needs one.
 */
package com.wm.app.prt.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.MalformedExpressionException;

import java.util.List;

/**
 * Conditions of transitions, loops and message filters, evaluated against a pipeline. Operands:
 * %path/to/field% (a pipeline field, [n] indexes an array), "text" or 'text', numbers, true, false,
 * $null and bare words (text). Operators, loosest first: || (or), &amp;&amp; (and), ! (not), and the
 * comparisons == (=), != (&lt;&gt;), &lt;, &lt;=, &gt;, &gt;=, numeric when both sides are numbers.
 * A lone operand is true when present, not empty and not "false".
 */
public final class PRTExpressionEval {

    private final String text;
    /**
     * Index of the next unread character, shared and advanced by all the parsing methods.
     */
    private int pos;

    private PRTExpressionEval(String text) {
        this.text = text;
    }

    public static boolean evalToBoolean(String condition, IData pipe) throws MalformedExpressionException {
        // A null condition becomes empty text, which fails with "operand expected" because operand
        // finds nothing to read.
        PRTExpressionEval parser = new PRTExpressionEval(condition == null ? "" : condition);
        boolean result = truth(parser.or(pipe));
        parser.skipBlanks();
        // Text left after a complete expression is an error. For "a b", the parser reads "a",
        // stops at "b", and throws here.
        if (parser.pos < parser.text.length()) {
            throw parser.error("unexpected text");
        }
        return result;
    }

    /** The value at path ("a/b/c", optionally within %...% or with a leading /), null when absent. */
    public static Object getFieldUsingPath(IData pipe, String path) {
        if (path == null) {
            return null;
        }
        String p = path.trim();
        // The % signs are stripped only when both ends have one, so a lone "%" is kept as the key.
        if (p.length() > 1 && p.startsWith("%") && p.endsWith("%")) {
            p = p.substring(1, p.length() - 1);
        }
        Object value = pipe;
        // Empty segments are skipped, so "/a//b" resolves the same as "a/b".
        for (String part : p.split("/")) {
            if (part.length() == 0) {
                continue;
            }
            int index = -1;
            int bracket = part.indexOf('[');
            // An index needs a name before the bracket. A segment such as "[0]" on its own is
            // looked up as the literal key "[0]".
            if (bracket > 0 && part.endsWith("]")) {
                try {
                    index = Integer.parseInt(part.substring(bracket + 1, part.length() - 1).trim());
                } catch (NumberFormatException e) {
                    return null;
                }
                part = part.substring(0, bracket);
            }
            // Stepping into a value that is not a document, such as a String, ends the lookup with
            // null.
            if (!(value instanceof IData)) {
                return null;
            }
            IDataCursor cursor = ((IData) value).getCursor();
            value = IDataUtil.get(cursor, part);
            cursor.destroy();
            if (index >= 0) {
                // An index past the end, or a value that is neither an array nor a List, gives
                // null.
                if (value instanceof Object[] && index < ((Object[]) value).length) {
                    value = ((Object[]) value)[index];
                } else if (value instanceof List && index < ((List<?>) value).size()) {
                    value = ((List<?>) value).get(index);
                } else {
                    return null;
                }
            }
        }
        return value;
    }

    private Object or(IData pipe) throws MalformedExpressionException {
        Object left = and(pipe);
        // The right side is always parsed and evaluated, with no short-circuit. A malformed right
        // side therefore fails even when the left side is already true.
        while (accept("||") || acceptWord("or")) {
            boolean right = truth(and(pipe));
            // A lone operand with no operator is passed up unchanged; truth is applied only once
            // an operator appears.
            left = Boolean.valueOf(truth(left) || right);
        }
        return left;
    }

    private Object and(IData pipe) throws MalformedExpressionException {
        Object left = not(pipe);
        while (accept("&&") || acceptWord("and")) {
            boolean right = truth(not(pipe));
            left = Boolean.valueOf(truth(left) && right);
        }
        return left;
    }

    private Object not(IData pipe) throws MalformedExpressionException {
        skipBlanks();
        // A "!" followed by "=" is left for comparison, so "!=" is never read as negation.
        if (pos < text.length() && text.charAt(pos) == '!' && !text.startsWith("!=", pos)) {
            pos++;
            return Boolean.valueOf(!truth(not(pipe)));
        }
        if (acceptWord("not")) {
            return Boolean.valueOf(!truth(not(pipe)));
        }
        return comparison(pipe);
    }

    private Object comparison(IData pipe) throws MalformedExpressionException {
        Object left = operand(pipe);
        // Two-character operators are tried before their one-character prefixes, so "<=" is not
        // split into "<" and "=". Only one comparison is parsed per level, so "a < b < c" leaves
        // "< c" unread, which is an error.
        String[] ops = { "==", "!=", "<>", "<=", ">=", "=", "<", ">" };
        for (String op : ops) {
            if (accept(op)) {
                return Boolean.valueOf(compare(left, op, operand(pipe)));
            }
        }
        return left;
    }

    private Object operand(IData pipe) throws MalformedExpressionException {
        skipBlanks();
        if (pos >= text.length()) {
            throw error("operand expected");
        }
        char c = text.charAt(pos);
        if (c == '(') {
            pos++;
            Object value = or(pipe);
            if (!accept(")")) {
                throw error("missing )");
            }
            return value;
        }
        if (c == '%' || c == '"' || c == '\'') {
            // Quoted text has no escapes and ends at the next identical character. %...% resolves
            // a pipeline field, while quotes give the literal text.
            int end = text.indexOf(c, pos + 1);
            if (end < 0) {
                throw error("unterminated " + c);
            }
            String inner = text.substring(pos + 1, end);
            pos = end + 1;
            return (c == '%') ? getFieldUsingPath(pipe, inner) : inner;
        }
        int start = pos;
        // A bare word stops at whitespace or at an operator or parenthesis character, so "a==b"
        // splits into a, ==, b. The % sign and quote characters do not stop a word.
        while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && "()=!<>&|".indexOf(text.charAt(pos)) < 0) {
            pos++;
        }
        if (start == pos) {
            throw error("operand expected");
        }
        String word = text.substring(start, pos);
        if (word.equals("$null")) {
            return null;
        }
        // Any letter case is accepted, so "TRUE" becomes Boolean true.
        if (word.equalsIgnoreCase("true") || word.equalsIgnoreCase("false")) {
            return Boolean.valueOf(word);
        }
        return word;
    }

    private static boolean compare(Object left, String op, Object right) {
        if (left == null || right == null) {
            // With null on either side, only the equality operators can be true. For example,
            // $null == $null is true, while %missing% < 5 is false.
            boolean same = (left == right);
            return op.equals("==") || op.equals("=") ? same : (op.equals("!=") || op.equals("<>")) && !same;
        }
        int c;
        Double l = number(left);
        Double r = number(right);
        if (l != null && r != null) {
            // When both sides parse as numbers, they compare numerically, so "10" > "9" is true.
            // As text, "10" would sort before "9".
            c = l.compareTo(r);
        } else {
            c = left.toString().compareTo(right.toString());
        }
        switch (op) {
            case "==": case "=": return c == 0;
            case "!=": case "<>": return c != 0;
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            // The default is reached only for ">=", because comparison passes only the operators
            // in its list.
            default: return c >= 0;
        }
    }

    private static Double number(Object value) {
        if (value instanceof Number) {
            return Double.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof String) {
            try {
                return Double.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static boolean truth(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof String) {
            // For example, "FALSE" and "" are false, while "0" and "no" are true.
            return ((String) value).length() > 0 && !"false".equalsIgnoreCase((String) value);
        }
        // Any other non-null value is true, including the number 0 and an empty document.
        return value != null;
    }

    private boolean accept(String token) {
        skipBlanks();
        if (text.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private boolean acceptWord(String word) {
        skipBlanks();
        int end = pos + word.length();
        // A keyword must be followed by the end of the text, whitespace or "(". This keeps "order"
        // from being taken as "or" and "nothing" from being taken as "not". Matching ignores case,
        // so "AND" works.
        if (text.regionMatches(true, pos, word, 0, word.length())
            && (end == text.length() || Character.isWhitespace(text.charAt(end)) || text.charAt(end) == '(')) {
            pos = end;
            return true;
        }
        return false;
    }

    private void skipBlanks() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private MalformedExpressionException error(String what) {
        // The reported position is the 0-based read index at the moment the error is built.
        return new MalformedExpressionException(what + " at position " + pos + " of: " + text);
    }
}
