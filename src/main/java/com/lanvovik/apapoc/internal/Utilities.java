package com.lanvovik.apapoc.internal;

/**
 * Small string helpers.
 */
public class Utilities {

	/**
	 * Pads s on the left with pad up to width characters; a longer s is returned unchanged.
	 * padString("1", "0", 3) gives "001".
	 */
	public String padString(String s, String pad, int width) {
		StringBuilder buffer = new StringBuilder(s);
		while (buffer.length() < width) {
			buffer.insert(0, pad);
		}
		return buffer.toString();
	}
}
