/*
 * Decodes Base64 text to bytes with the platform decoder's default flags.
 */
package com.evravan.utils;

public class Base64 {
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
