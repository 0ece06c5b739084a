package com.wm.app.prt.event;

import com.wm.app.prt.PRTConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * Metadata of a published document: its type and the name under which the step receives it. On
 * a restart the document is read back from the pipeline by that name.
 */
public class PublishedDocMetaData extends EventMetaData {

	protected String docType;
	protected String docName;

	public PublishedDocMetaData() {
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

	public IData getIData() {
		IData data = super.getIData();
		IDataCursor cur = data.getCursor();
		// The type goes under a shared constant key, unlike BizDocMetaData's "docType"; writing
		// and reading must use the same key.
		IDataUtil.put(cur, PRTConstants.KEY_DOCUMENT_TYPE, docType);
		IDataUtil.put(cur, "docName", docName);
		cur.destroy();
		return data;
	}

	public void setIData(IData data) {
		super.setIData(data);
		IDataCursor cur = data.getCursor();
		// Both fields are replaced from data, so values set before setIData are dropped.
		docType = IDataUtil.getString(cur, PRTConstants.KEY_DOCUMENT_TYPE);
		docName = IDataUtil.getString(cur, "docName");
		cur.destroy();
	}
}
