package com.garrenor.yuexinba.circle;

import com.garrenor.data.NewThingsItem;

/**
 * A circle notification: someone (account, nickame, avatar: a URL or an avatar_icon index)
 * liked (msgType 1) or commented on (msgType 2) the post feedItem.
 */
public class CircleMesItem {
	public String account;
	public String nickame;
	public String avatar;
	public String time;
	public int msgType;
	public String content;
	public NewThingsItem feedItem;
}
