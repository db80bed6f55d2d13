/*
 * Stand-in for the Base64 codec that older Parse jars carried and the served one lacks: hands on
 * to commons-codec's Base64.
 */
package com.parse.codec.binary;

public class Base64 {

	public static byte[] decodeBase64(String data) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(data);
	}

	public static String encodeBase64String(byte[] data) {
		return org.apache.commons.codec.binary.Base64.encodeBase64String(data);
	}
}
