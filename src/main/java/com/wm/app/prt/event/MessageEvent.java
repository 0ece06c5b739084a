package com.wm.app.prt.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

/**
 * A message thrown inside a called or sub process that no boundary event there catches; it is
 * handed up to the parent instance inside a return document.
 */
public class MessageEvent implements IDataCodable {

	/**
	 * The caller's IData is held as given, not copied, and getDoc returns that same object.
	 */
	private IData doc;
	private String docName;
	private String docType;
	private boolean usesJMS;
	private String jmsDestination;

	/**
	 * Creates an empty object, filled in by setIData.
	 */
	public MessageEvent() {
	}

	/**
	 * @param docPipe the document under its name: {docName: document}
	 */
	public MessageEvent(IData docPipe, String docName, String docType, boolean usesJms, String jmsDestination) {
		this.doc = docPipe;
		this.docName = docName;
		this.docType = docType;
		this.usesJMS = usesJms;
		this.jmsDestination = jmsDestination;
	}

	public IData getDoc() {
		return doc;
	}

	public String getDocName() {
		return docName;
	}

	public String getDocType() {
		return docType;
	}

	public boolean isUsesJMS() {
		return usesJMS;
	}

	public String getJmsDestination() {
		return jmsDestination;
	}

	public IData getIData() {
		// These keys must match those read in setIData; the flag is boxed to go into the IData.
		return IDataFactory.create(new Object[][] {
			{"doc", doc}, {"docName", docName}, {"docType", docType},
			{"usesJMS", Boolean.valueOf(usesJMS)}, {"jmsDestination", jmsDestination}});
	}

	/**
	 * Every field is replaced, so nothing set before setIData is kept.
	 */
	public void setIData(IData data) {
		IDataCursor cur = data.getCursor();
		doc = IDataUtil.getIData(cur, "doc");
		docName = IDataUtil.getString(cur, "docName");
		docType = IDataUtil.getString(cur, "docType");
		usesJMS = IDataUtil.getBoolean(cur, "usesJMS");
		jmsDestination = IDataUtil.getString(cur, "jmsDestination");
		cur.destroy();
	}
}
