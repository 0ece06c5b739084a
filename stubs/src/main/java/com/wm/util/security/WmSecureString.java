// Stand-in of the host application server: a secret held as characters.
package com.wm.util.security;

public class WmSecureString {

	private final char[] chars;

	public WmSecureString(char[] chars) {
		this.chars = chars == null ? new char[0] : chars.clone();
	}

	public char[] getChars() {
		return chars.clone();
	}
}
