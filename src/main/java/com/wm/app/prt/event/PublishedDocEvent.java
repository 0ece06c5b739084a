package com.wm.app.prt.event;

import com.wm.app.prt.PRTConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * A published document received by a step. Children returning to a call activity or subprocess
 * step are told apart by their subprocess index, step iteration and model id.
 */
public class PublishedDocEvent extends Event {

	private IData content;

	public PublishedDocEvent() {
	}

	/**
	 * Rebuilds the event from the metadata kept in LastEvents (restart). It takes the identity
	 * (the old pid included) and the document names from md; as a new event it holds no track
	 * yet. md itself is not changed.
	 */
	public PublishedDocEvent(PublishedDocMetaData md) {
		// Works on a copy, so resetting the track count below leaves the LastEvents entry
		// unchanged.
		EventMetaData own = md.copy();
		// A rebuilt event must take a track again, while the copy keeps md's other values.
		own.trackCount = 0;
		// adopt skips the merge, so the reset count is not overwritten.
		adopt(own);
	}

	protected EventMetaData newMetaData() {
		return new PublishedDocMetaData();
	}

	private PublishedDocMetaData pmd() {
		return (PublishedDocMetaData) getMetaData();
	}

	protected String getEventType() {
		PublishedDocMetaData md = pmd();
		// The type comes first, then the name; with neither set, the bare prefix remains.
		String name = md.getDocType() != null ? md.getDocType() : md.getDocName();
		return PRTConstants.EID_PUB + (name != null ? name : "");
	}

	public String getDocType() {
		return pmd().getDocType();
	}

	public void setDocType(String docType) {
		pmd().setDocType(docType);
	}

	public String getDocName() {
		return pmd().getDocName();
	}

	public void setDocName(String docName) {
		pmd().setDocName(docName);
	}

	/**
	 * The document; its "_env" entry identifies the published message.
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
		IDataUtil.put(cur, "content", content);
		cur.destroy();
		return data;
	}

	public void setIData(IData data) {
		// The metadata is replaced as a whole before the content is read.
		super.setIData(data);
		IDataCursor cur = data.getCursor();
		content = IDataUtil.getIData(cur, "content");
		cur.destroy();
	}
}
