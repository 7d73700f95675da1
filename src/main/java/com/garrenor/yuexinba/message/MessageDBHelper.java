package com.garrenor.yuexinba.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.garrenor.lib.AppUtils;
import com.garrenor.yuexinba.YueApplication;

import java.util.ArrayList;

/**
 * Chat messages of the logged-in account, in their own database (the old "mes" table of DBHelper
 * is moved here once by MessageUpdateCheck). Rows are keyed by _id (MessageItem.id) and by the
 * sender's local selfId, which the send path uses for its state updates. The recent-contact list is
 * built from the rows: one contact per account, its newest message, with the unread count.
 * Callers run these methods off the UI thread. If the database can't be opened, queries give
 * null/0/empty and writes do nothing.
 */
public class MessageDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "message.db";
	private static final String TBL_NAME = "chat_msg";
	private static final String CREATE_TBL = "create table chat_msg(_id integer primary key autoincrement,"
			+ "self_id integer,me_account text,account text,nickname text,avatar text,content text,"
			+ "from_type integer,img_url text,img_width integer,img_height integer,state integer,"
			+ "type integer,time text,readed integer)";

	private static SQLiteDatabase db = null;
	private static final Object lock = new Object();
	private static MessageDBHelper instance = null;

	public static synchronized MessageDBHelper getInstance() {
		if (instance == null) {
			instance = new MessageDBHelper(YueApplication.getAppContext());
			try {
				db = instance.getWritableDatabase();
			} catch (Exception e) {
			}
		}
		return instance;
	}

	public MessageDBHelper(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TBL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static String meAccount() {
		String account = AppUtils.getAccount();
		return account == null ? "" : account;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	/** Must be called holding lock. Sets item.id to the new row id. */
	private void insert(MessageItem item) {
		ContentValues cv = new ContentValues();
		cv.put("self_id", item.selfId);
		cv.put("me_account", TextUtils.isEmpty(item.meAccount) ? meAccount() : item.meAccount);
		cv.put("account", nonNull(item.account));
		cv.put("nickname", item.nickname);
		cv.put("avatar", item.avatar);
		cv.put("content", item.content);
		cv.put("from_type", item.from);
		cv.put("img_url", item.imgUrl);
		cv.put("img_width", item.imgWidth);
		cv.put("img_height", item.imgHeight);
		cv.put("state", item.state);
		cv.put("type", item.type);
		cv.put("time", item.time);
		cv.put("readed", item.readed);
		long rowId = db.insert(TBL_NAME, null, cv);
		if (rowId != -1) {
			item.id = (int) rowId;
		}
	}

	public void insertChatMesItem(MessageItem item) {
		if (item == null) {
			return;
		}
		synchronized (lock) {
			if (db != null) {
				insert(item);
			}
		}
	}

	/** Inserts in list order in one transaction. A null list does nothing. */
	public void insertChatMsgList(ArrayList<MessageItem> list) {
		if (list == null) {
			return;
		}
		synchronized (lock) {
			if (db == null) {
				return;
			}
			db.beginTransaction();
			try {
				for (MessageItem item : list) {
					if (item != null) {
						insert(item);
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/** The row id of the newest message with this selfId, 0 when there is none. */
	public int queryChatMessageId(int selfId) {
		synchronized (lock) {
			int id = 0;
			if (db != null) {
				Cursor c = db.rawQuery("select _id from chat_msg where self_id=? order by _id desc limit 1",
						new String[] { String.valueOf(selfId) });
				if (c.moveToFirst()) {
					id = c.getInt(0);
				}
				c.close();
			}
			return id;
		}
	}

	private static MessageItem readItem(Cursor c, MessageItem item) {
		item.id = c.getInt(c.getColumnIndex("_id"));
		item.selfId = c.getInt(c.getColumnIndex("self_id"));
		item.meAccount = c.getString(c.getColumnIndex("me_account"));
		item.account = c.getString(c.getColumnIndex("account"));
		item.nickname = c.getString(c.getColumnIndex("nickname"));
		item.avatar = c.getString(c.getColumnIndex("avatar"));
		item.content = c.getString(c.getColumnIndex("content"));
		item.from = c.getInt(c.getColumnIndex("from_type"));
		item.imgUrl = c.getString(c.getColumnIndex("img_url"));
		item.imgWidth = c.getInt(c.getColumnIndex("img_width"));
		item.imgHeight = c.getInt(c.getColumnIndex("img_height"));
		item.state = c.getInt(c.getColumnIndex("state"));
		item.type = c.getInt(c.getColumnIndex("type"));
		item.time = c.getString(c.getColumnIndex("time"));
		item.readed = c.getInt(c.getColumnIndex("readed"));
		return item;
	}

	/** The conversation with account, oldest first; null when the database is closed. */
	public ArrayList<MessageItem> queryChatMes(String account) {
		synchronized (lock) {
			if (db == null) {
				return null;
			}
			ArrayList<MessageItem> list = new ArrayList<MessageItem>();
			Cursor c = db.rawQuery("select * from chat_msg where me_account=? and account=? order by _id",
					new String[] { meAccount(), nonNull(account) });
			while (c.moveToNext()) {
				list.add(readItem(c, new MessageItem()));
			}
			c.close();
			return list;
		}
	}

	/**
	 * One contact per account: its newest message (nickname, avatar, content, time) and its unread
	 * count, newest conversation first.
	 */
	public ArrayList<ContactItem> queryContactList() {
		synchronized (lock) {
			if (db == null) {
				return null;
			}
			ArrayList<ContactItem> list = new ArrayList<ContactItem>();
			String me = meAccount();
			Cursor c = db.rawQuery("select * from chat_msg where _id in (select max(_id) from chat_msg"
					+ " where me_account=? group by account) order by _id desc", new String[] { me });
			while (c.moveToNext()) {
				list.add((ContactItem) readItem(c, new ContactItem()));
			}
			c.close();
			for (ContactItem item : list) {
				item.unReadMesNum = count("me_account=? and account=? and readed=0",
						new String[] { me, nonNull(item.account) });
			}
			return list;
		}
	}

	/** Must be called holding lock. */
	private int count(String where, String[] args) {
		int num = 0;
		if (db != null) {
			Cursor c = db.rawQuery("select count(*) from chat_msg where " + where, args);
			if (c.moveToFirst()) {
				num = c.getInt(0);
			}
			c.close();
		}
		return num;
	}

	public int queryUnReadChatMesNum(String account) {
		synchronized (lock) {
			return count("me_account=? and account=? and readed=0", new String[] { meAccount(), nonNull(account) });
		}
	}

	public int queryAllUnreadMsgNum() {
		synchronized (lock) {
			return count("me_account=? and readed=0", new String[] { meAccount() });
		}
	}

	/** Sets the read flag of every message of the conversation with account. */
	public void setChatMesReaded(String account, int readed) {
		ContentValues cv = new ContentValues();
		cv.put("readed", readed);
		update(cv, "me_account=? and account=?", new String[] { meAccount(), nonNull(account) });
	}

	/** state: 1 sent, 2 sending, 3 failed. */
	public void updateChatMesState(int selfId, int state) {
		ContentValues cv = new ContentValues();
		cv.put("state", state);
		update(cv, "self_id=?", new String[] { String.valueOf(selfId) });
	}

	/** Replaces the local picture path by the server's URL once the upload succeeded. */
	public void updateChatImgUrl(int selfId, String url) {
		ContentValues cv = new ContentValues();
		cv.put("img_url", url);
		update(cv, "self_id=?", new String[] { String.valueOf(selfId) });
	}

	/** Messages still "sending" when the app closes can't finish any more: they become failed (3). */
	public void setLoadMsgError() {
		ContentValues cv = new ContentValues();
		cv.put("state", 3);
		update(cv, "state=?", new String[] { "2" });
	}

	private void update(ContentValues cv, String where, String[] args) {
		synchronized (lock) {
			if (db != null) {
				db.update(TBL_NAME, cv, where, args);
			}
		}
	}

	/**
	 * Deletes one message. Returns true when it was the newest message of its conversation, so the
	 * recent-contact row that shows it must be refreshed.
	 */
	public boolean delChatMsg(int id, String account) {
		synchronized (lock) {
			if (db == null) {
				return false;
			}
			int newest = 0;
			Cursor c = db.rawQuery("select max(_id) from chat_msg where me_account=? and account=?",
					new String[] { meAccount(), nonNull(account) });
			if (c.moveToFirst()) {
				newest = c.getInt(0);
			}
			c.close();
			int deleted = db.delete(TBL_NAME, "_id=?", new String[] { String.valueOf(id) });
			return deleted > 0 && id == newest;
		}
	}

	/** Deletes the whole conversation with account. */
	public void delPersonChatMsg(String account) {
		delete("me_account=? and account=?", new String[] { meAccount(), nonNull(account) });
	}

	/** Removes account from the recent contacts; the list is built from the messages, so they go too. */
	public void delPersonContact(String account) {
		delPersonChatMsg(account);
	}

	/** Clears the chat log of every account. */
	public void delAllChatMsg() {
		delete(null, null);
	}

	private void delete(String where, String[] args) {
		synchronized (lock) {
			if (db != null) {
				db.delete(TBL_NAME, where, args);
			}
		}
	}
}
