// Stand-in of the host application server: JSON services (folder pub.json).
package pub;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Converts between IData documents and JSON text. documentToJSONString writes the tree recursively
 * through write and string. jsonStringToDocument runs a recursive-descent Parser whose index i
 * moves through the text, and it keeps the result only when one JSON object spans the whole
 * string, trailing whitespace aside.
 */
public final class json {

	private json() {
	}

	/**
	 * document -> jsonString. Documents become objects (entries in order), arrays arrays, numbers
	 * and booleans themselves, null null, anything else its text.
	 */
	public static void documentToJSONString(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		IData doc = IDataUtil.getIData(c, "document");
		StringBuilder sb = new StringBuilder();
		write(doc == null ? IDataFactory.create() : doc, sb);
		IDataUtil.put(c, "jsonString", sb.toString());
		c.destroy();
	}

	/**
	 * jsonString -> document. Objects become documents, arrays of objects IData[], arrays of
	 * strings String[], other arrays Object[]; whole numbers Integer or Long, others Double.
	 */
	public static void jsonStringToDocument(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String text = IDataUtil.getString(c, "jsonString");
		try {
			if (text == null)
				throw new ServiceException("pub.json:jsonStringToDocument needs jsonString");
			Parser p = new Parser(text);
			Object v = p.value();
			p.skip();
			if (p.i != text.length() || !(v instanceof IData))
				throw new ServiceException("jsonString is not one JSON object");
			IDataUtil.put(c, "document", v);
		} finally {
			c.destroy();
		}
	}

	private static void write(Object v, StringBuilder sb) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof IData) {
			sb.append('{');
			IDataCursor c = ((IData) v).getCursor();
			boolean first = true;
			while (c.next()) {
				if (!first)
					sb.append(',');
				first = false;
				string(c.getKey(), sb);
				sb.append(':');
				write(c.getValue(), sb);
			}
			c.destroy();
			sb.append('}');
		} else if (v.getClass().isArray()) {
			sb.append('[');
			for (int i = 0; i < Array.getLength(v); i++) {
				if (i > 0)
					sb.append(',');
				write(Array.get(v, i), sb);
			}
			sb.append(']');
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Date) {
			string(new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format((Date) v), sb);
		} else {
			string(v.toString(), sb);
		}
	}

	private static void string(String s, StringBuilder sb) {
		sb.append('"');
		for (char ch : s.toCharArray()) {
			switch (ch) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (ch < 0x20)
					sb.append(String.format("\\u%04x", (int) ch));
				else
					sb.append(ch);
			}
		}
		sb.append('"');
	}

	private static final class Parser {
		final String s;
		int i;

		Parser(String s) {
			this.s = s;
		}

		void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}

		ServiceException error(String what) {
			return new ServiceException("JSON: " + what + " at offset " + i);
		}

		Object value() throws ServiceException {
			skip();
			if (i >= s.length())
				throw error("value expected");
			char ch = s.charAt(i);
			if (ch == '{') {
				i++;
				IData d = IDataFactory.create();
				IDataCursor c = d.getCursor();
				skip();
				if (i < s.length() && s.charAt(i) == '}') {
					i++;
					return d;
				}
				do {
					skip();
					String key = str();
					skip();
					expect(':');
					c.insertAfter(key, value());
					skip();
				} while (i < s.length() && s.charAt(i) == ',' && ++i > 0);
				expect('}');
				c.destroy();
				return d;
			}
			if (ch == '[') {
				i++;
				List<Object> list = new ArrayList<>();
				skip();
				if (i < s.length() && s.charAt(i) == ']') {
					i++;
					return new Object[0];
				}
				do {
					list.add(value());
					skip();
				} while (i < s.length() && s.charAt(i) == ',' && ++i > 0);
				expect(']');
				if (list.stream().allMatch(x -> x instanceof IData))
					return list.toArray(new IData[0]);
				if (list.stream().allMatch(x -> x instanceof String))
					return list.toArray(new String[0]);
				return list.toArray();
			}
			if (ch == '"')
				return str();
			for (String w : new String[] { "true", "false", "null" })
				if (s.startsWith(w, i)) {
					i += w.length();
					return w.equals("null") ? null : Boolean.valueOf(w);
				}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
				i++;
			String num = s.substring(start, i);
			try {
				if (num.matches("-?\\d+")) {
					long l = Long.parseLong(num);
					return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
				}
				return Double.valueOf(num);
			} catch (NumberFormatException e) {
				i = start;
				throw error("value expected");
			}
		}

		void expect(char ch) throws ServiceException {
			if (i >= s.length() || s.charAt(i) != ch)
				throw error("'" + ch + "' expected");
			i++;
		}

		String str() throws ServiceException {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (i < s.length() && s.charAt(i) != '"') {
				char ch = s.charAt(i++);
				if (ch == '\\' && i < s.length()) {
					char e = s.charAt(i++);
					switch (e) {
					case 'n': sb.append('\n'); break;
					case 'r': sb.append('\r'); break;
					case 't': sb.append('\t'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u':
						if (i + 4 > s.length())
							throw error("bad escape");
						sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
						i += 4;
						break;
					default: sb.append(e);
					}
				} else {
					sb.append(ch);
				}
			}
			expect('"');
			return sb.toString();
		}
	}
}
