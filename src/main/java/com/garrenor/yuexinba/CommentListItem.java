/*
 * Carries one comment row: account, nickname, avatar, avatar_url, content and date are set by the
 * constructor and are only read afterwards, while hasUped, upNum and commentId have setters and
 * start as false, 0 and null until a caller fills them in.
 */
package com.garrenor.yuexinba;

public class CommentListItem {
	private String account;
	private String nickname;
	private String avatar;
	private String avatar_url;
	private String content;
	private String date;
	private boolean hasUped;
	private int upNum;
	private String commentId;

	/**
	 * No argument is checked, so a null is stored and later returned as given.
	 */
	public CommentListItem(String account, String nickname, String avatar, String avatar_url, String content, String date) {
		this.account = account;
		this.nickname = nickname;
		this.avatar = avatar;
		this.avatar_url = avatar_url;
		this.content = content;
		this.date = date;
	}

	public String getAccount() {
		return account;
	}

	public String getNickname() {
		return nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public String getAvatar_url() {
		return avatar_url;
	}

	public String getContent() {
		return content;
	}

	public String getDate() {
		return date;
	}

	public boolean isHasUped() {
		return hasUped;
	}

	public void setHasUped(boolean hasUped) {
		this.hasUped = hasUped;
	}

	public int getUpNum() {
		return upNum;
	}

	public void setUpNum(int upNum) {
		this.upNum = upNum;
	}

	public String getCommentId() {
		return commentId;
	}

	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}
}
