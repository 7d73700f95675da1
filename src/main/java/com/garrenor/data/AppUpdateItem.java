/*
 * Plain holder of three values, an update flag, a feature text and a download URL, each with a
 * getter and setter and no checks; unset strings stay null.
 */
package com.garrenor.data;

public class AppUpdateItem {
	private boolean hasUpdate;
	private String feature;
	private String downloadUrl;


	public boolean isHasUpdate() {
		return hasUpdate;
	}

	public void setHasUpdate(boolean hasUpdate) {
		this.hasUpdate = hasUpdate;
	}

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}
