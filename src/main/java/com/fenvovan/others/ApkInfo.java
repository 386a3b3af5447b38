/*
 * Plain data holder for an app's package name, icon as id and drawable, display name, and version
 * code and name.
 */
package com.fenvovan.others;

import android.graphics.drawable.Drawable;

/**
 * 应用信息，由ResourceUtil.getApkInfo填写
 */
public class ApkInfo {
	public String packageName;
	public int iconId;
	public Drawable iconDrawable;
	public String programName;
	public int versionCode;
	public String versionName;
}
