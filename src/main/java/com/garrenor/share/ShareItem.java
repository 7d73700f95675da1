package com.garrenor.share;

import android.view.View;

/**
 * One target of the share grid: its ShareType id, icon and name. An item may carry its own click
 * action or ShareInfo; ShareDialog uses them instead of its own when they are set.
 */
public class ShareItem {
	private int id;
	private int iconResId;
	private String name;
	private View.OnClickListener onClickListener;
	private ShareInfo shareInfo;

	public ShareItem(int id, int iconResId, String name) {
		this.id = id;
		this.iconResId = iconResId;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public int getIconResId() {
		return iconResId;
	}

	public String getName() {
		return name;
	}

	public View.OnClickListener getOnClickListener() {
		return onClickListener;
	}

	public ShareInfo getShareInfo() {
		return shareInfo;
	}
}
