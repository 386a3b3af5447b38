/*
 * Shared static state: a cookie (null until set), an APK path and a user-agent string.
 */
package com.fenvovan.others;

public class Global {

	public static String cookie = null;
	public static String apkpath = "";
	public static String useragent = "Mozilla/5.0 (Linux; Android 4.1.1;) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Safari/535.19";
}
