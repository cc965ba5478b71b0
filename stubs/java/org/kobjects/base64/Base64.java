/*
 * Stand-in for org.kobjects.base64.Base64 (kobjects/ksoap2), which no registry serves.
 * Hands on to java.util.Base64; decode skips whitespace and NUL bytes (the MIME decoder
 * ignores every character outside the alphabet).
 */
package org.kobjects.base64;

public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String string) {
		return java.util.Base64.getMimeDecoder().decode(string);
	}
}
