// Stand-in of the form repository library: converts form data (plain XML, a form's data .xml, or
// the data section of a self-contained .xdp form package) to a document (IData) and back.
package com.sag.eform;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class FormConverter {

	private static final String XFA_DATA = "http://www.xfa.org/schema/xfa-data/";
	private static final String NS_KEY = "_NS_";

	/**
	 * The form's data as a document: the data root element is the single top-level key; an
	 * element holding only text becomes a String, one with children or attributes an IData
	 * (attributes by name, text then under "value"). Repeated elements stay repeated keys in
	 * document order, except those whose path ("/root/child/...") listMap marks as a list (see
	 * isList): they become one String[] or IData[]. listMap's "_NS_" entry, when set, is the prefix given to
	 * every namespaced element. templateName: ".xdp" names a form package, anything else (e.g.
	 * "template.xsn") or null plain data XML.
	 */
	public static IData eFormToDocument(InputStream form, Map<String, Object> listMap, InputStream template, String templateName) {
		try {
			Element root = parse(form).getDocumentElement();
			if (isXdp(templateName)) {
				Element data = findXfaData(root);
				if (data != null && firstChild(data) != null) {
					root = firstChild(data);
				}
			}
			Map<String, Object> lists = listMap == null ? new HashMap<>() : listMap;
			Object ns = lists.get(NS_KEY);
			String prefix = ns instanceof String && !((String) ns).isEmpty() ? (String) ns : null;
			IData doc = IDataFactory.create();
			IDataCursor c = doc.getCursor();
			String k = key(root, prefix);
			c.insertAfter(k, value(root, "/" + k, lists, prefix));
			c.destroy();
			return doc;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read the form: " + e.getMessage(), e);
		}
	}

	/**
	 * Writes the form of the document: for an ".xdp" template the template package with its data
	 * section replaced, otherwise the data XML. Prefixes get the namespaces the template declares.
	 */
	public static void documentToEForm(IData document, InputStream template, OutputStream out, String templateName) throws Exception {
		Document tpl = null;
		if (template != null) {
			try {
				tpl = parse(template);
			} catch (Exception e) {
				tpl = null; // not an XML template (e.g. a packed .xsn): nothing to take from it
			}
		}
		Map<String, String> uris = new HashMap<>();
		if (tpl != null) {
			collectNamespaces(tpl.getDocumentElement(), uris);
		}
		IDataCursor c = document.getCursor();
		if (!c.first()) {
			c.destroy();
			throw new IllegalArgumentException("The document is empty");
		}
		String rootKey = c.getKey();
		Object rootValue = c.getValue();
		boolean more = c.next();
		c.destroy();
		if (more) {
			throw new IllegalArgumentException("The document must hold exactly one root");
		}
		Document target;
		Node parent;
		Element data = tpl != null && isXdp(templateName) ? findXfaData(tpl.getDocumentElement()) : null;
		if (data != null) {
			while (data.getFirstChild() != null) {
				data.removeChild(data.getFirstChild());
			}
			target = tpl;
			parent = data;
		} else {
			target = builder().newDocument();
			parent = target;
		}
		Map<String, String> used = new HashMap<>();
		write(target, parent, rootKey, rootValue, uris, used);
		Element root = parent instanceof Document ? ((Document) parent).getDocumentElement() : firstChild((Element) parent);
		for (Map.Entry<String, String> u : used.entrySet()) {
			root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + u.getKey(), u.getValue());
		}
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.INDENT, "yes");
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.transform(new DOMSource(target), new StreamResult(out));
		out.flush();
	}

	private static boolean isXdp(String templateName) {
		return templateName != null && templateName.toLowerCase().endsWith(".xdp");
	}

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder();
	}

	private static Document parse(InputStream in) throws Exception {
		if (in == null) {
			throw new IllegalArgumentException("No form given");
		}
		return builder().parse(in);
	}

	private static Element findXfaData(Element e) {
		if ("data".equals(e.getLocalName()) && e.getNamespaceURI() != null && e.getNamespaceURI().startsWith(XFA_DATA)) {
			return e;
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element found = findXfaData((Element) n);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Element firstChild(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String key(Element e, String prefix) {
		String uri = e.getNamespaceURI();
		if (prefix != null && uri != null && !uri.isEmpty()) {
			return prefix + ":" + e.getLocalName();
		}
		return e.getNodeName();
	}

	private static boolean skipAttribute(Attr a) {
		String uri = a.getNamespaceURI();
		return XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(uri) || XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(uri);
	}

	private static Object value(Element e, String path, Map<String, Object> lists, String prefix) {
		List<Attr> attrs = new ArrayList<>();
		NamedNodeMap map = e.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			Attr a = (Attr) map.item(i);
			if (!skipAttribute(a)) {
				attrs.add(a);
			}
		}
		Element first = firstChild(e);
		if (first == null && attrs.isEmpty()) {
			return e.getTextContent();
		}
		IData d = IDataFactory.create();
		IDataCursor c = d.getCursor();
		boolean valueAttr = false;
		for (Attr a : attrs) {
			c.insertAfter(a.getName(), a.getValue());
			valueAttr |= "value".equals(a.getName());
		}
		if (first == null) {
			if (!valueAttr) {
				c.insertAfter("value", e.getTextContent());
			}
			c.destroy();
			return d;
		}
		// keys in document order; a listed key takes the place of its first element
		List<String> keys = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		Map<String, List<Object>> grouped = new HashMap<>();
		for (Node n = first; n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			Element child = (Element) n;
			String k = key(child, prefix);
			String p = path + "/" + k;
			Object v = value(child, p, lists, prefix);
			if (isList(lists, p)) {
				List<Object> group = grouped.get(k);
				if (group == null) {
					group = new ArrayList<>();
					grouped.put(k, group);
					keys.add(k);
					values.add(group);
				}
				group.add(v);
			} else {
				keys.add(k);
				values.add(v);
			}
		}
		for (int i = 0; i < keys.size(); i++) {
			Object v = values.get(i);
			c.insertAfter(keys.get(i), v instanceof List ? toArray((List<?>) v) : v);
		}
		c.destroy();
		return d;
	}

	/**
	 * Whether the path is listed as a list: its value is Boolean.TRUE, a document type field of
	 * dimension 1 or more (as EFormUtils.parseDocType gives), null or another marker.
	 */
	private static boolean isList(Map<String, Object> lists, String path) {
		if (!lists.containsKey(path)) {
			return false;
		}
		Object v = lists.get(path);
		if (v instanceof Boolean) {
			return (Boolean) v;
		}
		return !(v instanceof com.wm.lang.ns.NSField) || ((com.wm.lang.ns.NSField) v).getDimension() > 0;
	}

	private static Object toArray(List<?> items) {
		boolean allData = true;
		boolean allText = true;
		for (Object o : items) {
			allData &= o instanceof IData;
			allText &= o instanceof String;
		}
		if (allData) {
			return items.toArray(new IData[0]);
		}
		if (allText) {
			return items.toArray(new String[0]);
		}
		return items.toArray();
	}

	private static void collectNamespaces(Element e, Map<String, String> uris) {
		NamedNodeMap map = e.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			Attr a = (Attr) map.item(i);
			if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) && a.getPrefix() != null) {
				uris.putIfAbsent(a.getLocalName(), a.getValue());
			}
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				collectNamespaces((Element) n, uris);
			}
		}
	}

	private static void write(Document doc, Node parent, String key, Object value, Map<String, String> uris, Map<String, String> used) {
		if (value instanceof Object[]) {
			for (Object item : (Object[]) value) {
				write(doc, parent, key, item, uris, used);
			}
			return;
		}
		int colon = key.indexOf(':');
		Element e;
		if (colon > 0) {
			String prefix = key.substring(0, colon);
			String uri = uris.computeIfAbsent(prefix, p -> "urn:" + p);
			used.put(prefix, uri);
			e = doc.createElementNS(uri, key);
		} else {
			e = doc.createElement(key);
		}
		parent.appendChild(e);
		if (value instanceof IData) {
			IDataCursor c = ((IData) value).getCursor();
			while (c.next()) {
				write(doc, e, c.getKey(), c.getValue(), uris, used);
			}
			c.destroy();
		} else if (value != null) {
			e.setTextContent(value.toString());
		}
	}
}
