// Stand-in of the host application server: a field of a document type.
package com.wm.lang.ns;

public class NSField extends NSNode {

	private final String name;
	private int dimension; // 0 a single value, 1 a list

	/** A field inside a document type. */
	public NSField(String name) {
		super(null);
		this.name = name;
	}

	/** A top-level node (a document type): its field name is the node name. */
	protected NSField(NSName nsName) {
		super(nsName);
		this.name = nsName.getNodeName();
	}

	public String getName() {
		return name;
	}

	public int getDimension() {
		return dimension;
	}

	public void setDimension(int dimension) {
		this.dimension = dimension;
	}
}
