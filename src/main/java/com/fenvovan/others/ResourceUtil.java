/*
 * Reads details of the running application through the Context given at construction. getApkInfo
 * gathers the package name, icon, label and version into an ApkInfo. getResId looks up a resource
 * id by name and type inside the app's own package.
 */
package com.fenvovan.others;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public class ResourceUtil {
	private Resources mResources;
	private Context mContext;
	
	public ResourceUtil(Context context) {
		mContext = context;
		mResources = mContext.getResources();
	}
	/**
	 * The icon and label come from the app's own Resources. If the package manager cannot find the
	 * package, the version fields keep their defaults and the partly filled info is still
	 * returned.
	 */
	public ApkInfo getApkInfo() {
		ApkInfo info = new ApkInfo();
		ApplicationInfo mApplicationInfo = mContext.getApplicationInfo();
		info.packageName = mApplicationInfo.packageName;
		info.iconId = mApplicationInfo.icon;
		info.iconDrawable = mResources.getDrawable(info.iconId);
		info.programName = mResources.getText(mApplicationInfo.labelRes).toString();
		PackageInfo pi;
		try {
			pi = mContext.getPackageManager().getPackageInfo(info.packageName, 0);
			info.versionCode = pi.versionCode;
			info.versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info;
	}
	/**
	 * 根据字段名称得到资源ID(字段名不能是数字开头)
	 * @param name 名称
	 * @param type 类型,如:anim,attr,array,color,id,integer等
	 * @return 对应的类型资源存在返回id否则返回0
	 */
	public int getResId(String name, String type) {
		int id = 0;
		String packageName = mContext.getApplicationInfo().packageName;
		id = mResources.getIdentifier(name, type, packageName);
		return id;
	}
}
