/*
 * Maps a row type code to a new controller for that kind of chat row: normal or image message,
 * each either received (FROM) or sent (TO).
 */
package com.garrenor.yuexinba.message;

import android.content.Context;
import android.os.Handler;

public class ChatItemViewControllerFactory
	{
		// ItemView分为普通消息和图片消息，每种又分收到的(FROM)和发出的(TO)
		public final static int NORMAL_MSG_FROM = 0x1;
		/**
		 * The codes run from 0 to 3 without gaps, with the sent normal message at 0.
		 */
		public final static int NORMAL_MSG_TO = 0x0;
		public final static int IMAGE_MSG_FROM = 0x2;
		public final static int IMAGE_MSG_TO = 0x3;

		public static ChatItemViewController getItemViewController(int type, Context context, Handler mUiHandler)
			{
				ChatItemViewController controller = null;
				switch (type)
					{
					case NORMAL_MSG_FROM:
						controller = new NormalMsgFromItemViewController(context, mUiHandler);
						break;
					case NORMAL_MSG_TO:
						controller = new NormalMsgToItemViewController(context, mUiHandler);
						break;
					case IMAGE_MSG_FROM:
						controller = new ImageMsgFromItemViewController(context, mUiHandler);
						break;
					case IMAGE_MSG_TO:
						controller = new ImageMsgToItemViewController(context, mUiHandler);
						break;
					}
				// An unknown type leaves controller null, so callers get null rather than an
				// exception.
				return controller;
			}
	}
