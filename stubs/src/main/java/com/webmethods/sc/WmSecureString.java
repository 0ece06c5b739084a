// Stand-in of the portal server common library: a secret held as characters. toByteArray gives
// its UTF-8 bytes; new WmSecureString(bytes) turns them back into the secret.
package com.webmethods.sc;

import java.nio.charset.StandardCharsets;

public class WmSecureString {

	private final char[] chars; // null when no secret was given

	public WmSecureString(String secret) {
		chars = secret == null ? null : secret.toCharArray();
	}

	public WmSecureString(byte[] bytes) {
		chars = bytes == null ? null : new String(bytes, StandardCharsets.UTF_8).toCharArray();
	}

	/** The UTF-8 bytes of the secret, or null when there is none. */
	public byte[] toByteArray() {
		return chars == null ? null : new String(chars).getBytes(StandardCharsets.UTF_8);
	}

	/** A copy of the characters, or null when there is none. */
	public char[] getChars() {
		return chars == null ? null : chars.clone();
	}
}
