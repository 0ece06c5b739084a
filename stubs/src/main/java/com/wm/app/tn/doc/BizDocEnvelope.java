// Stand-in of the document exchange server: a business document with its envelope (internal id,
// type, sender, receiver, conversation, attributes) and its content.
package com.wm.app.tn.doc;

import com.wm.data.IData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BizDocEnvelope {

	private final String internalId;
	private final BizDocType docType;
	private final String documentId;
	private final String senderId;
	private final String receiverId;
	private String conversationId;
	private final IData content;
	private final Map<String, Object> attributes = new LinkedHashMap<>();
	private boolean persisted;

	/** A new document; it gets a fresh internal id and is not persisted yet. */
	public BizDocEnvelope(BizDocType docType, String documentId, String senderId, String receiverId,
			String conversationId, IData content) {
		this.internalId = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
		this.docType = docType;
		this.documentId = documentId;
		this.senderId = senderId;
		this.receiverId = receiverId;
		this.conversationId = conversationId;
		this.content = content;
	}

	public String getInternalId() {
		return internalId;
	}

	public BizDocType getDocType() {
		return docType;
	}

	public String getDocumentId() {
		return documentId;
	}

	public String getSenderId() {
		return senderId;
	}

	public String getReceiverId() {
		return receiverId;
	}

	public String getConversationId() {
		return conversationId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	/** The document's fields as a document. */
	public IData getContent() {
		return content;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public boolean isPersisted() {
		return persisted;
	}

	/** Set by the store. */
	public void setPersisted(boolean persisted) {
		this.persisted = persisted;
	}
}
