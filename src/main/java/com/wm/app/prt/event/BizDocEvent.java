package com.wm.app.prt.event;

import com.wm.app.prt.PRTConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * A business document from the document exchange server received by a step, with the
 * conversation it belongs to.
 */
public class BizDocEvent extends Event {

	private IData content;

	public BizDocEvent() {
	}

	protected EventMetaData newMetaData() {
		return new BizDocMetaData();
	}

	private BizDocMetaData bmd() {
		return (BizDocMetaData) getMetaData();
	}

	protected String getEventType() {
		BizDocMetaData md = bmd();
		// The document type wins over the field name. With neither set, the type is the prefix
		// alone, so all such events share one identifier.
		String name = md.getDocType() != null ? md.getDocType() : md.getDocName();
		return PRTConstants.EID_PUB + (name != null ? name : "");
	}

	public String getDocType() {
		return bmd().getDocType();
	}

	public void setDocType(String docType) {
		bmd().setDocType(docType);
	}

	/**
	 * The name of the pipeline field that receives the document's internal id.
	 */
	public String getDocName() {
		return bmd().getDocName();
	}

	public void setDocName(String docName) {
		bmd().setDocName(docName);
	}

	public String getConversationId() {
		return bmd().getConversationId();
	}

	public void setConversationId(String conversationId) {
		bmd().setConversationId(conversationId);
	}

	/**
	 * What the step receives from the document (the fields taken from it).
	 */
	public IData getContent() {
		return content;
	}

	public void setContent(IData content) {
		this.content = content;
	}

	public IData getIData() {
		IData data = super.getIData();
		IDataCursor cur = data.getCursor();
		// The content is stored beside the metadata keys, under the key that setIData reads back.
		IDataUtil.put(cur, "content", content);
		cur.destroy();
		return data;
	}

	public void setIData(IData data) {
		// super.setIData replaces the metadata with a new BizDocMetaData built from data before
		// the content is read.
		super.setIData(data);
		IDataCursor cur = data.getCursor();
		content = IDataUtil.getIData(cur, "content");
		cur.destroy();
	}
}
