package com.garrenor.yuexinba.message;

import android.text.TextUtils;

/**
 * A chat message. from 1 = received, 0 = sent; state 1 sent, 2 sending, 3 failed; type 2 =
 * HTML content; readed 1 = read. A message with an imgUrl is a picture.
 */
public class MessageItem {
	/** Row id in the database. */
	public int id;
	/** Local key given when the message is made here. */
	public int selfId;
	public String account;
	public String meAccount;
	public String nickname;
	public String avatar;
	public String content;
	public int from;
	public String imgUrl;
	public int imgWidth;
	public int imgHeight;
	public int state;
	public int type;
	public String time;
	public int readed;

	/**
	 * The ChatItemViewControllerFactory type: 0 text sent, 1 text received, 2 picture received,
	 * 3 picture sent.
	 */
	public int getViewType() {
		if (TextUtils.isEmpty(imgUrl)) {
			return from == 1 ? 1 : 0;
		}
		return from == 1 ? 2 : 3;
	}
}
