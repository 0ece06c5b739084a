// Stand-in of the document exchange server: the document store, keyed by internal id (in memory).
package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocEnvelope;

import java.util.HashMap;
import java.util.Map;

public class BizDocStore {

	private static final Map<String, BizDocEnvelope> DOCS = new HashMap<>();

	/** Stores the document; afterwards it reports persisted. The flag is taken and not used. */
	public static void insertDocument(BizDocEnvelope doc, boolean flag) throws Exception {
		synchronized (DOCS) {
			if (DOCS.containsKey(doc.getInternalId())) {
				throw new Exception("Document " + doc.getInternalId() + " is already stored");
			}
			DOCS.put(doc.getInternalId(), doc);
			doc.setPersisted(true);
		}
	}

	/** The stored document with that internal id, or null. */
	public static BizDocEnvelope getDocument(String internalId) {
		synchronized (DOCS) {
			return DOCS.get(internalId);
		}
	}
}
