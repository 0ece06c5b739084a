package com.wm.app.prt.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Metadata of a business document from the document exchange server. docName names the pipeline
 * field that holds the document's internal id, from which a restart fetches the document again.
 */
public class BizDocMetaData extends EventMetaData {

	protected String docType;
	protected String docName;
	protected String conversationId;

	public BizDocMetaData() {
	}

	public String getDocType() {
		return docType;
	}

	public void setDocType(String docType) {
		this.docType = docType;
	}

	public String getDocName() {
		return docName;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public String getConversationId() {
		return conversationId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public IData getIData() {
		IData data = super.getIData();
		IDataCursor cur = data.getCursor();
		// These keys must match those read in setIData, or stored metadata no longer reads back.
		IDataUtil.put(cur, "docType", docType);
		IDataUtil.put(cur, "docName", docName);
		IDataUtil.put(cur, "conversationId", conversationId);
		cur.destroy();
		return data;
	}

	public void setIData(IData data) {
		super.setIData(data);
		IDataCursor cur = data.getCursor();
		// Every field is replaced from data, so values set before setIData are never mixed with
		// the stored ones.
		docType = IDataUtil.getString(cur, "docType");
		docName = IDataUtil.getString(cur, "docName");
		conversationId = IDataUtil.getString(cur, "conversationId");
		cur.destroy();
	}
}
