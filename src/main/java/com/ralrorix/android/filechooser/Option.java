/*
 * Immutable entry of the file chooser list, ordered by name.
 */
package com.ralrorix.android.filechooser;

/**
 * 文件列表的一项：名称、说明(大小或文件夹)、路径，是否文件夹或上一级目录
 */
public class Option implements Comparable<Option> {
	private String name;
	private String data;
	private String path;
	private boolean folder;
	private boolean parent;

	public Option(String n, String d, String p, boolean folder, boolean parent) {
		name = n;
		data = d;
		path = p;
		this.folder = folder;
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public String getPath() {
		return path;
	}

	public boolean isFolder() {
		return folder;
	}

	public boolean isParent() {
		return parent;
	}

	@Override
	public int compareTo(Option o) {
		// Case is ignored and the folder and parent flags play no part, so "apple" sorts before
		// "Banana" and a folder may sit among files.
		return name.compareToIgnoreCase(o.getName());
	}
}
