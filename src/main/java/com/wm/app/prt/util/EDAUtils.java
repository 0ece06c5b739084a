package com.wm.app.prt.util;

import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Events received from the event layer: a JMS message whose properties name the event type
 * ($Event$Type) and whose body holds the event, as a document (data) or as event XML text (string)
 * with an evt:Header (holding evt:Type) and an evt:Body.
 */
public final class EDAUtils {

    /**
     * Captures the first token between the tags, trimmed, with attributes allowed on the opening
     * tag: "<evt:Type x='1'> a:B </evt:Type>" gives "a:B".
     */
    private static final Pattern TYPE = Pattern.compile("<evt:Type[^>]*>\\s*([^<\\s]+)\\s*</evt:Type>");

    private EDAUtils() {
    }

    /** The event type of the received event, from its properties or its XML header. */
    public static String getEventType(IData pipe) throws ProcessException {
        IData properties = JMSUtils.getProperties(pipe);
        String type = null;
        if (properties != null) {
            IDataCursor cursor = properties.getCursor();
            type = IDataUtil.getString(cursor, PRTConstants.KEY_EDA_EVENT_TYPE);
            cursor.destroy();
        }
        String message = getEventMessage(pipe);
        // The $Event$Type property wins. The XML header is read only when the property is missing.
        if (type == null && message != null) {
            Matcher m = TYPE.matcher(message);
            type = m.find() ? m.group(1) : null;
        }
        if (type == null) {
            throw new ProcessException(PRTExceptionConstants.EXC_DISP_NODOCT);
        }
        return type;
    }

    /**
     * The document type of events of type eventTypeId: a document type name as it is; a name
     * "{namespace}Local" gives the folders of the namespace path (version segments left out) and
     * Local, as in "a.b:Local".
     */
    public static String getDocTypeFromEventType(String eventTypeId) throws ProcessException {
        if (eventTypeId == null) {
            throw new ProcessException(PRTExceptionConstants.EXC_DISP_NODOCT);
        }
        int close = eventTypeId.indexOf('}');
        // A name without a leading "{" or without "}" is returned unchanged.
        if (!eventTypeId.startsWith("{") || close < 0) {
            return eventTypeId;
        }
        String namespace = eventTypeId.substring(1, close);
        String local = eventTypeId.substring(close + 1);
        int scheme = namespace.indexOf("://");
        String path = (scheme < 0) ? namespace : namespace.substring(namespace.indexOf('/', scheme + 3) + 1);
        StringBuilder folder = new StringBuilder();
        for (String segment : path.split("[/:]")) {
            // Segments of digits and dots only ("1.0", "2") are versions. Empty segments from "//"
            // are dropped too.
            if (segment.length() > 0 && !segment.matches("[0-9.]+")) {
                folder.append(folder.length() == 0 ? "" : ".").append(segment);
            }
        }
        // A namespace with no usable segment gives the local name alone.
        return (folder.length() == 0) ? local : folder + ":" + local;
    }

    /** The event as text (the body's string), null when the event came as a document. */
    public static String getEventMessage(IData pipe) throws ProcessException {
        IDataCursor cursor = pipe.getCursor();
        IData message = IDataUtil.getIData(cursor, PRTConstants.KEY_JMS_MESSAGE);
        String xml = IDataUtil.getString(cursor, PRTConstants.KEY_EDA_XMLDATA);
        cursor.destroy();
        IData body = null;
        if (message != null) {
            IDataCursor mc = message.getCursor();
            body = IDataUtil.getIData(mc, PRTConstants.KEY_JMS_BODY);
            mc.destroy();
        }
        if (body != null) {
            IDataCursor bc = body.getCursor();
            String text = IDataUtil.getString(bc, "string");
            bc.destroy();
            // A body without a string (an event sent as a document) falls back to the XML data
            // key, which may be null.
            if (text != null) {
                return text;
            }
        }
        return xml;
    }

    /** True for event XML (with an evt:Header or evt:Body). */
    public static boolean checkIfEDA(String eventMessage) {
        // This only looks for the opening tags by name and does not parse the text.
        return eventMessage != null
            && (eventMessage.contains("<" + PRTConstants.KEY_EDA_HEADER) || eventMessage.contains("<" + PRTConstants.KEY_EDA_BODY));
    }

    /**
     * The business document in the output of an eventToDocument service: the content of the
     * event's evt:Body (its only document when it holds one), or the converted document itself.
     */
    public static IData getData(IData eventToDocumentOutput) throws ProcessException {
        if (eventToDocumentOutput == null) {
            return null;
        }
        IDataCursor cursor = eventToDocumentOutput.getCursor();
        IData document = IDataUtil.getIData(cursor, "document");
        cursor.destroy();
        if (document == null) {
            return null;
        }
        IDataCursor dc = document.getCursor();
        IData body = IDataUtil.getIData(dc, PRTConstants.KEY_EDA_BODY);
        dc.destroy();
        if (body == null) {
            return document;
        }
        IDataCursor bc = body.getCursor();
        // A body whose only entry is a document gives that document. An empty body, several
        // entries, or a single non-document entry give the body itself.
        Object only = bc.first() ? bc.getValue() : null;
        boolean single = (only instanceof IData) && !bc.next();
        bc.destroy();
        return single ? (IData) only : body;
    }
}
