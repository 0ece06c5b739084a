package com.wm.app.prt.eforms;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helpers for the e-form configurations and documents.
 */
public final class EFormUtils {

    /** Pipeline keys of a form repository alias, in the entry order of EFormsAliasProperties.xml. */
    public static final String[] KEYS = {"friendlyName", "host", "port", "path", "login", "password", "listeningPath", "templatePath"};

    /** Pipeline keys of a content services alias, in the entry order of CSPAliasProperties.xml. */
    public static final String[] KEYS_BT = {"friendlyName", "host", "port", "login", "password"};

    private EFormUtils() {
    }

    /**
     * Flattens document type fields into a map of element path ("/a/b") to the field, in field
     * order. Records are descended into.
     */
    public static Map<String, Object> parseDocType(NSField[] fields) {
        Map<String, Object> paths = new LinkedHashMap<String, Object>();
        addFields("", fields, paths);
        return paths;
    }

    private static void addFields(String parent, NSField[] fields, Map<String, Object> paths) {
        if (fields == null) {
            return;
        }
        for (NSField field : fields) {
            String path = parent + "/" + field.getName();
            paths.put(path, field);
            if (field instanceof NSRecord) {
                addFields(path, ((NSRecord) field).getFields(), paths);
            }
        }
    }
}
