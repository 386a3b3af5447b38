/*
 * Describes a plugin: its name, author and version, optional command title, description and help,
 * an enable switch, setup with a Context, settings load, save and read, and out(), which turns a
 * parameter map and a message into a string.
 */
package com.fenvovan.robots.plug;

import android.content.Context;

import java.util.HashMap;

public interface Plug {
	//插件名字
	String PlugName();
	//插件作者
	String PlugAuthor();
	//插件版本号
	int getVersionCode();
	//插件版本名
	String getVersionName();
	//插件是否支持指令
	boolean hasCommond();
	//指令标题
	String getTitle();
	//指令描述
	String getDesc();
	//指令使用说明
	String getHelp();
	void setEnable(boolean enable);
	void init(Context cxt);
	void LoadSetting();
	void SaveSetting();
	HashMap<String, Object> GetSetting();
	String out(HashMap<String, Object> para, String msg);
}
