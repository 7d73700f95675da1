/*
 * Moves chat messages from DBHelper into MessageDBHelper once, on a background thread, guarded by
 * a preference flag that defaults to true.
 */
package com.garrenor.yuexinba.message;

import com.garrenor.lib.AppUtils;
import com.garrenor.yuexinba.DBHelper;

import java.util.ArrayList;

public class MessageUpdateCheck {
	private static final String IS_FITSR_CHECK_MSG_DB = "IS_FITSR_CHECK_MSG_DB";
	
	/**
	 * 把消息数据从旧的数据库转到新的数据库
	 */
	public static void check() {
		if (AppUtils.getValueFromPrefrences(IS_FITSR_CHECK_MSG_DB, true)) {
			// The flag is cleared before the thread starts, so a failed copy is not retried on
			// later calls.
			AppUtils.setValueToPrefrences(IS_FITSR_CHECK_MSG_DB, false);

			new Thread() {
				@Override
				public void run() {
					super.run();
					ArrayList<MessageItem> list = DBHelper.getInstance().queryMsgList();
					MessageDBHelper.getInstance().insertChatMsgList(list);
					if (list != null) {
						ChatMsgTask.getInstance().notifyComplete();
					}
					DBHelper.getInstance().delAllMsg();
				}
			}.start();

		}
	}
}
