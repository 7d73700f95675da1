package com.garrenor.ui;

/**
 * One row of the file picker. type: 1 = parent folder, 2 = folder, 3 = file; state 1 = already a
 * local book.
 */
public class FileSelectItem {

	private String path;
	private int type;
	private String name;
	private String typeName;
	private int state;

	public FileSelectItem(String path, int type, String name, String typeName, int state) {
		this.path = path;
		this.type = type;
		this.name = name;
		this.typeName = typeName;
		this.state = state;
	}

	public String getPath() {
		return path;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getTypeName() {
		return typeName;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
