// Stand-in of the host application server: writes and reads IData as XML.
package com.wm.util.coder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.OrderedData;

/**
 * Format: root {@code <IData>} holding one element per entry, in order, with the key in
 * {@code name}. Element names give the kind: null, string, number, boolean, date, bytes,
 * record (IData), codable (IDataCodable, by class), array (by component class), map, list,
 * object (other serializable values).
 */
public class IDataXMLCoder {

	/**
	 * Encodes an IData tree as UTF-8 XML with an IData root and one element per entry, where the
	 * tag names the kind of value and a class attribute lets decoding rebuild the same Java type.
	 * decode parses with DOCTYPE declarations refused and checks the root, then readRecord and
	 * readValue walk the elements recursively. Classes are looked up first through the loader
	 * given to setClassLoader, then through this class's own loader, and last through the thread's
	 * context loader.
	 */
	private static volatile ClassLoader loader;

	public IDataXMLCoder() {
	}

	/** The loader used to re-create IDataCodable and array component classes. */
	public static void setClassLoader(ClassLoader cl) {
		loader = cl;
	}

	public void writeToFile(File file, IData data) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			encode(out, data);
		}
	}

	public IData readFromFile(File file) throws IOException, InvalidDatatypeException {
		try (InputStream in = new FileInputStream(file)) {
			return decode(in);
		}
	}

	public byte[] encodeToBytes(IData data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encode(out, data);
		return out.toByteArray();
	}

	public IData decodeFromBytes(byte[] bytes) throws IOException, InvalidDatatypeException {
		return decode(new ByteArrayInputStream(bytes));
	}

	public void encode(OutputStream out, IData data) throws IOException {
		Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IData>\n");
		writeEntries(w, data, 1);
		w.write("</IData>\n");
		w.flush();
	}

	public IData decode(InputStream in) throws IOException, InvalidDatatypeException {
		Element root;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setExpandEntityReferences(false);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			root = f.newDocumentBuilder().parse(in).getDocumentElement();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Not a readable IData document: " + e.getMessage(), e);
		}
		if (!"IData".equals(root.getTagName()))
			throw new InvalidDatatypeException("Root element is <" + root.getTagName() + ">, not <IData>");
		return readRecord(root, newRecord(root.getAttribute("class")));
	}

	// ---- writing

	private void writeEntries(Writer w, IData data, int depth) throws IOException {
		if (data == null)
			return;
		IDataCursor c = data.getCursor();
		while (c.next())
			writeValue(w, c.getKey(), c.getValue(), depth);
		c.destroy();
	}

	private void writeValue(Writer w, String name, Object v, int depth) throws IOException {
		String ind = "  ".repeat(depth);
		String nm = name == null ? "" : " name=\"" + esc(name) + "\"";
		if (v == null) {
			w.write(ind + "<null" + nm + "/>\n");
		} else if (v instanceof String) {
			String s = (String) v;
			if (xmlSafe(s))
				w.write(ind + "<string" + nm + ">" + esc(s) + "</string>\n");
			else
				w.write(ind + "<string" + nm + " base64=\"true\">" + b64(s.getBytes(StandardCharsets.UTF_8)) + "</string>\n");
		} else if (v instanceof Number && v.getClass().getName().startsWith("java.")) {
			w.write(ind + "<number" + nm + " class=\"" + v.getClass().getName() + "\">" + v + "</number>\n");
		} else if (v instanceof Boolean) {
			w.write(ind + "<boolean" + nm + ">" + v + "</boolean>\n");
		} else if (v instanceof Date) {
			w.write(ind + "<date" + nm + " class=\"" + v.getClass().getName() + "\">" + ((Date) v).getTime() + "</date>\n");
		} else if (v instanceof byte[]) {
			w.write(ind + "<bytes" + nm + ">" + b64((byte[]) v) + "</bytes>\n");
		} else if (v instanceof IData) {
			w.write(ind + "<record" + nm + " class=\"" + v.getClass().getName() + "\">\n");
			writeEntries(w, (IData) v, depth + 1);
			w.write(ind + "</record>\n");
		} else if (v instanceof IDataCodable) {
			w.write(ind + "<codable" + nm + " class=\"" + v.getClass().getName() + "\">\n");
			writeEntries(w, ((IDataCodable) v).getIData(), depth + 1);
			w.write(ind + "</codable>\n");
		} else if (v.getClass().isArray()) {
			w.write(ind + "<array" + nm + " class=\"" + v.getClass().getComponentType().getName() + "\">\n");
			for (int i = 0, n = Array.getLength(v); i < n; i++)
				writeValue(w, null, Array.get(v, i), depth + 1);
			w.write(ind + "</array>\n");
		} else if (v instanceof Map) {
			w.write(ind + "<map" + nm + " class=\"" + v.getClass().getName() + "\">\n");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				writeValue(w, null, e.getKey(), depth + 1);
				writeValue(w, null, e.getValue(), depth + 1);
			}
			w.write(ind + "</map>\n");
		} else if (v instanceof List) {
			w.write(ind + "<list" + nm + " class=\"" + v.getClass().getName() + "\">\n");
			for (Object o : (List<?>) v)
				writeValue(w, null, o, depth + 1);
			w.write(ind + "</list>\n");
		} else if (v instanceof Serializable) {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (ObjectOutputStream oo = new ObjectOutputStream(bo)) {
				oo.writeObject(v);
			}
			w.write(ind + "<object" + nm + ">" + b64(bo.toByteArray()) + "</object>\n");
		} else {
			throw new IOException("Cannot encode value of " + v.getClass().getName() + (name == null ? "" : " under key " + name));
		}
	}

	private static boolean xmlSafe(String s) {
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch < 0x20 && ch != '\t' && ch != '\n' || ch == 0xFFFE || ch == 0xFFFF)
				return false;
		}
		return true;
	}

	private static String esc(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\r': sb.append("&#13;"); break;
			case '\n': sb.append("&#10;"); break;
			case '\t': sb.append("&#9;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	private static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	// ---- reading

	/** Reads the entries of e into d and returns d. */
	private IData readRecord(Element e, IData d) throws InvalidDatatypeException {
		IDataCursor c = d.getCursor();
		for (Element child : children(e))
			c.insertAfter(child.getAttribute("name"), readValue(child));
		c.destroy();
		return d;
	}

	private IData newRecord(String cls) throws InvalidDatatypeException {
		if (cls.isEmpty() || cls.equals(OrderedData.class.getName()))
			return IDataFactory.create();
		Object o = instantiate(cls);
		if (!(o instanceof IData))
			throw new InvalidDatatypeException(cls + " is not an IData class");
		return (IData) o;
	}

	private Object readValue(Element e) throws InvalidDatatypeException {
		String kind = e.getTagName();
		String cls = e.getAttribute("class");
		String text = e.getTextContent();
		try {
			switch (kind) {
			case "null":
				return null;
			case "string":
				return "true".equals(e.getAttribute("base64")) ? new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8) : text;
			case "number":
				return loadClass(cls).getConstructor(String.class).newInstance(text.trim());
			case "boolean":
				return Boolean.valueOf(text.trim());
			case "date":
				return loadClass(cls).getConstructor(long.class).newInstance(Long.parseLong(text.trim()));
			case "bytes":
				return Base64.getDecoder().decode(text.trim());
			case "record":
				return readRecord(e, newRecord(cls));
			case "codable": {
				Object o = instantiate(cls);
				if (!(o instanceof IDataCodable))
					throw new InvalidDatatypeException(cls + " is not IDataCodable");
				((IDataCodable) o).setIData(readRecord(e, IDataFactory.create()));
				return o;
			}
			case "array": {
				List<Element> items = children(e);
				Object a = Array.newInstance(componentClass(cls), items.size());
				for (int i = 0; i < items.size(); i++)
					Array.set(a, i, readValue(items.get(i)));
				return a;
			}
			case "map": {
				@SuppressWarnings("unchecked")
				Map<Object, Object> m = (Map<Object, Object>) instantiate(cls);
				List<Element> items = children(e);
				for (int i = 0; i + 1 < items.size(); i += 2)
					m.put(readValue(items.get(i)), readValue(items.get(i + 1)));
				return m;
			}
			case "list": {
				@SuppressWarnings("unchecked")
				List<Object> l = (List<Object>) instantiate(cls);
				for (Element item : children(e))
					l.add(readValue(item));
				return l;
			}
			case "object":
				try (ObjectInputStream oi = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text.trim()))) {
					protected Class<?> resolveClass(java.io.ObjectStreamClass d) throws IOException, ClassNotFoundException {
						return loadClass(d.getName());
					}
				}) {
					return oi.readObject();
				}
			default:
				throw new InvalidDatatypeException("Unknown element <" + kind + ">");
			}
		} catch (InvalidDatatypeException x) {
			throw x;
		} catch (Exception x) {
			InvalidDatatypeException ide = new InvalidDatatypeException("Cannot decode <" + kind + "> " + e.getAttribute("name") + ": " + x);
			ide.initCause(x);
			throw ide;
		}
	}

	private static List<Element> children(Element e) {
		List<Element> l = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				l.add((Element) n);
		return l;
	}

	private static Class<?> componentClass(String name) throws ClassNotFoundException {
		switch (name) {
		case "int": return int.class;
		case "long": return long.class;
		case "boolean": return boolean.class;
		case "double": return double.class;
		case "float": return float.class;
		case "short": return short.class;
		case "char": return char.class;
		case "byte": return byte.class;
		default: return loadClass(name);
		}
	}

	static Class<?> loadClass(String name) throws ClassNotFoundException {
		ClassLoader cl = loader;
		if (cl != null) {
			try {
				return Class.forName(name, true, cl);
			} catch (ClassNotFoundException e) {
				// fall back to this loader and the thread's
			}
		}
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
		}
	}

	private static Object instantiate(String cls) throws InvalidDatatypeException {
		try {
			return loadClass(cls).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			InvalidDatatypeException x = new InvalidDatatypeException("Cannot create " + cls + ": " + e);
			x.initCause(e);
			throw x;
		}
	}
}
