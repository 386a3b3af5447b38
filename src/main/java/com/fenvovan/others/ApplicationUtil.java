/*
 * Looks up the user-visible label of an installed application from its package name, returning
 * null after printing the stack trace when no such package is installed.
 */
package com.fenvovan.others;

import android.content.Context;
import android.content.pm.PackageManager;

public class ApplicationUtil {

	/**
	 * 根据包名获取程序名
	 * @param mContext
	 * @param packageName
	 */
	public static String getProgramNameByPackageName(Context mContext,
			String packageName) {
		PackageManager pm = mContext.getPackageManager();
		String name = null;
		try {
			name = pm.getApplicationLabel(
					pm.getApplicationInfo(packageName,
							PackageManager.GET_META_DATA)).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return name;
	}
}
