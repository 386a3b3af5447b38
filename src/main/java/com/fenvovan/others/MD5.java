/*
 * Static wrapper that hands a string to MD5Util.MD5 and returns its result, passing on
 * NoSuchAlgorithmException.
 */
package com.fenvovan.others;

import java.security.NoSuchAlgorithmException;

public class MD5 {

	public static String getMD5(String s) throws NoSuchAlgorithmException {
		return MD5Util.MD5(s);
	}
}
