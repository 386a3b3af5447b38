/*
 * Hashes a string's bytes in the platform default charset with MD5. Returns 32 lowercase hex
 * digits, or null after printing the stack trace if the digest fails.
 */
package com.fenvovan.others;

import java.security.MessageDigest;

/**
 * md5加密
 * 
 * @class MD5Util
 */
public class MD5Util {

	public static final String MD5(final String s) {
		final char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
				'9', 'a', 'b', 'c', 'd', 'e', 'f' };

		try {
			byte[] b = s.getBytes();
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(b);
			byte[] bb = md.digest();
			int i = bb.length;
			char str[] = new char[i * 2];
			int k = 0;
			for (int b1 : bb) {
				str[k++] = hexDigits[b1 >>> 4 & 0xf];
				str[k++] = hexDigits[b1 & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
