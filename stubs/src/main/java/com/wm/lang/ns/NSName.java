// Stand-in of the host application server: the name of a namespace node, "folder.sub:node".
package com.wm.lang.ns;

public class NSName {

	private final String fullName;

	private NSName(String fullName) {
		this.fullName = fullName;
	}

	/** Names without a ':' are kept as given (a folder name). */
	public static NSName create(String fullName) {
		if (fullName == null)
			throw new IllegalArgumentException("null node name");
		return new NSName(fullName.trim());
	}

	public String getFullName() {
		return fullName;
	}

	/** The node part, after the ':'. */
	public String getNodeName() {
		int c = fullName.indexOf(':');
		return c < 0 ? "" : fullName.substring(c + 1);
	}

	public boolean equals(Object o) {
		return o instanceof NSName && ((NSName) o).fullName.equals(fullName);
	}

	public int hashCode() {
		return fullName.hashCode();
	}

	public String toString() {
		return fullName;
	}
}
