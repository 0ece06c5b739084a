// Stand-in of the document exchange server: the type of a business document.
package com.wm.app.tn.doc;

public class BizDocType {

	private final String id;
	private final String name;

	public BizDocType(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
