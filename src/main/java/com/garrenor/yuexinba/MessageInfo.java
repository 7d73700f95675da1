package com.garrenor.yuexinba;

/**
 * Handler "what" codes of the feed list (NewThingsListView). They keep the values of the twin list
 * in CirclePersonView.MessageInfo and must stay distinct. MyWebView.MessageInfo is another class.
 */
public class MessageInfo {
	public static final int HEADER_REFRESH = 0;
	public static final int FOOTER_REFRESH = 1;
	public static final int HEAD_NO_DATA = 2;
	public static final int HEAD_ERROR = 3;
	public static final int HEAD_FADE = 5;

	public static final int GET_DATA_SUC = 6;
	public static final int FOOTER_NO_DATA = 7;
	public static final int FOOTER_ERROR = 8;
	public static final int FOOTER_FADE = 9;

	public static final int GET_DATA_ERROR = 10;
}
