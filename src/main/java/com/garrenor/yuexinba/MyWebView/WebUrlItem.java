/*
 * Holds one web page entry: an int id, a name, a URL and a time string, each read and written
 * through its own getter and setter, with nothing checked.
 */
package com.garrenor.yuexinba.MyWebView;

public class WebUrlItem {
	private int id;
	private String name;
	private String url;
	private String time;

	public WebUrlItem() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
