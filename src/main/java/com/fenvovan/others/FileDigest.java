/*
 * Streams a file through MD5 in 1 KB chunks and returns 32 lowercase hex digits, zero-padded by
 * %032x. Any exception, such as a missing file, prints its trace and yields null.
 */
package com.fenvovan.others;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileDigest {
	public static String getFileMD5(String filepath){
		byte[] buf=new byte[1024];
		try {
			MessageDigest dg = MessageDigest.getInstance("MD5");
			FileInputStream fis = new FileInputStream(filepath);
			int len;
			while ((len=fis.read(buf, 0, 1024)) != -1)
			{
				dg.update(buf, 0, len);
			}
			fis.close();
			BigInteger bi = new BigInteger(1, dg.digest());
			return String.format("%032x", bi);
		} catch (Exception  e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
