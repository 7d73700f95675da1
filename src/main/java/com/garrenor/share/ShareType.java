/*
 * Integer ids for share targets, used as ShareItem ids and in ShareDialog's switch; the two WeChat
 * ids are also passed to WXShareAPI.share.
 */
package com.garrenor.share;

public class ShareType {
	/**
	 * 分享到QQ空间
	 */
	public static final int SHARE_TO_QZONE = 1;
	/**
	 * 分享到新浪微博
	 */
	public static final int SHARE_TO_SINA_BLOG = 2;
	/**
	 * 分享到腾讯微博
	 */
	public static final int SHARE_TO_TENCENT_BLOG = 3;
	/**
	 * 分享到微信好友
	 */
	public static final int SHARE_TO_WEIXIN_FRIEND = 4;
	/**
	 * 分享到朋友圈
	 */
	public static final int SHARE_TO_WEIXIN_CIRCLE = 5;
	/**
	 * 分享到手机QQ
	 */
	public static final int SHARE_TO_MOBLEQQ = 6;
}
