package com.garrenor.yuexinba;

/**
 * One chat row of the older chat adapter (ChatMsgViewAdapter): the row layout, the time, the text,
 * the avatar (1 = a built-in icon whose index is in imgUrl, else imgUrl is a URL), 1 for one's own
 * message, and the send state (1 sending, 2 failed, 3 sent).
 */
public class ChatMsg {
	private int layoutID;
	private String time;
	private String content;
	private int avatar;
	private String imgUrl;
	private int to_or_from;
	private int state;

	public ChatMsg(int layoutID, String time, String content, int avatar, String imgUrl, int to_or_from, int state) {
		this.layoutID = layoutID;
		this.time = time;
		this.content = content;
		this.avatar = avatar;
		this.imgUrl = imgUrl;
		this.to_or_from = to_or_from;
		this.state = state;
	}

	public int getLayoutID() {
		return layoutID;
	}

	public String getTime() {
		return time;
	}

	public String getContent() {
		return content;
	}

	public int getAvatar() {
		return avatar;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public int getTo_or_from() {
		return to_or_from;
	}

	public int getState() {
		return state;
	}
}
