// Stand-in of the host application server: EDA event services (folder pub.event.eda).
package pub.event;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public final class eda {

	private eda() {
	}

	/**
	 * Turns an event in XML (xmldata) into a document: output "document" holds the children of the
	 * root element (for an event, "evt:Header" and "evt:Body") by their qualified names. An element
	 * with child elements or attributes becomes a document (attributes as "@name", own text as
	 * "*body"), a text-only element a String; repeated elements become arrays. documentTypeName is
	 * passed through.
	 */
	public static void eventToDocument(IData pipeline) throws ServiceException {
		IDataCursor c = pipeline.getCursor();
		String xml = IDataUtil.getString(c, "xmldata");
		if (xml == null) {
			c.destroy();
			throw new ServiceException("pub.event.eda:eventToDocument needs xmldata");
		}
		try {
			IDataUtil.put(c, "document", fromXML(xml));
		} finally {
			c.destroy();
		}
	}

	static IData fromXML(String xml) throws ServiceException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
			return (IData) convert(root, true);
		} catch (Exception e) {
			throw new ServiceException("Event XML cannot be read: " + e.getMessage());
		}
	}

	private static Object convert(Element e, boolean asDocument) {
		Map<String, List<Object>> children = new LinkedHashMap<>();
		StringBuilder text = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				children.computeIfAbsent(n.getNodeName(), k -> new ArrayList<>()).add(convert((Element) n, false));
			else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(n.getNodeValue());
		}
		NamedNodeMap attrs = e.getAttributes();
		List<Attr> own = new ArrayList<>();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			if (!a.getName().equals("xmlns") && !a.getName().startsWith("xmlns:"))
				own.add(a);
		}
		if (!asDocument && children.isEmpty() && own.isEmpty())
			return text.toString();
		IData d = IDataFactory.create();
		IDataCursor c = d.getCursor();
		for (Attr a : own)
			c.insertAfter("@" + a.getName(), a.getValue());
		if (!children.isEmpty() && !text.toString().trim().isEmpty())
			c.insertAfter("*body", text.toString().trim());
		else if (children.isEmpty() && text.length() > 0)
			c.insertAfter("*body", text.toString());
		for (Map.Entry<String, List<Object>> ch : children.entrySet()) {
			List<Object> v = ch.getValue();
			if (v.size() == 1)
				c.insertAfter(ch.getKey(), v.get(0));
			else if (v.stream().allMatch(x -> x instanceof IData))
				c.insertAfter(ch.getKey(), v.toArray(new IData[0]));
			else if (v.stream().allMatch(x -> x instanceof String))
				c.insertAfter(ch.getKey(), v.toArray(new String[0]));
			else
				c.insertAfter(ch.getKey(), v.toArray());
		}
		c.destroy();
		return d;
	}
}
