/*
 * Hashes text with MD5 and turns the digest into hex through DmHelpUtil.bytesToHexString, which is
 * why the result is lowercase.
 */
package com.mx.elvovel.util;

import java.security.MessageDigest;

/**
 * 加密工具
 */
public class Encryption {

	/**
	 * MD5 of the UTF-8 bytes as lowercase hex. len 16 gives the middle 16 characters (8 to 24) of
	 * the 32-character digest; any other len gives all 32.
	 */
	public static String MD5(String plain, int len) {
		try {
			String hex = DmHelpUtil.bytesToHexString(MessageDigest.getInstance("MD5").digest(plain.getBytes("UTF-8")));
			return len == 16 ? hex.substring(8, 24) : hex;
		} catch (Exception e) {
			LogUtil.e("MD5() e:" + e.toString());
			// Any failure, a null plain included, yields an empty string instead of an exception.
			return "";
		}
	}
}
