/*
 * Converts between hex text and byte arrays; for even-length hex the two methods undo each other,
 * with bytesToHexString always giving lowercase.
 */
package com.mx.elvovel.util;

/**
 * Hex and byte helpers for the module link.
 */
public class DmHelpUtil {

	/**
	 * "bb00" -> {0xBB, 0x00}. Two hex digits per byte, either case.
	 */
	public static byte[] hexStringToBytes(String hex) {
		// The length is halved by integer division, so an odd trailing digit is dropped: "bb0"
		// gives one byte.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	/**
	 * {0xBB, 0x00} -> "bb00". null gives "".
	 */
	public static String bytesToHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		if (b != null) {
			for (byte x : b) {
				sb.append(String.format("%02x", x & 0xff));
			}
		}
		return sb.toString();
	}
}
