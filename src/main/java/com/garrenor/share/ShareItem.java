package com.garrenor.share;

import android.view.View;

/**
 * One target in the share dialog: a ShareType id, its icon and its name. An item may carry its
 * own click listener or ShareInfo; both are null unless set.
 */
public class ShareItem {
	private int id;
	private int iconId;
	private String name;
	private View.OnClickListener onClickListener;
	private ShareInfo shareInfo;

	public ShareItem(int id, int iconId, String name) {
		this.id = id;
		this.iconId = iconId;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public int getIconId() {
		return iconId;
	}

	public String getName() {
		return name;
	}

	public View.OnClickListener getOnClickListener() {
		return onClickListener;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public ShareInfo getShareInfo() {
		return shareInfo;
	}

	public void setShareInfo(ShareInfo shareInfo) {
		this.shareInfo = shareInfo;
	}
}
