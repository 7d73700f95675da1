package com.garrenor.yuexinba.circle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrenor.data.DataManager;
import com.garrenor.data.NewThingsItem;
import com.garrenor.lib.AppUtils;
import com.garrenor.yuexinba.YueApplication;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The circle notifications (likes and comments on my posts) of the logged-in account, in their
 * own database. CircleMsgManager fills it; a notification is stored once (same key, same account),
 * with its post kept as the reply's JSON. If the database can't be opened, queries give null/0 and
 * writes do nothing.
 */
public class CircleMsgDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "circle_msg.db";
	private static final String TBL_NAME = "circle_msg";
	private static final String CREATE_TBL = "create table circle_msg(_id integer primary key autoincrement,"
			+ "me_account text,msg_key text,account text,nickname text,avatar text,time text,"
			+ "msg_type integer,content text,feed text,readed integer,unique(me_account,msg_key))";

	private static SQLiteDatabase db = null;
	private static final Object lock = new Object();
	private static CircleMsgDBHelper instance = null;

	public static synchronized CircleMsgDBHelper getInstance() {
		if (instance == null) {
			instance = new CircleMsgDBHelper(YueApplication.getAppContext());
			try {
				db = instance.getWritableDatabase();
			} catch (Exception e) {
			}
		}
		return instance;
	}

	public CircleMsgDBHelper(Context context) {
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

	/**
	 * Stores the rows of a reply, unread; a row already stored (same key) is skipped. Each row is
	 * {id?, account, nickname, avatar(_url), date, type, content, feed}; without an id the key is made
	 * of its other fields.
	 */
	void insertMsgList(ArrayList<JSONObject> rows) {
		synchronized (lock) {
			if (db == null || rows == null) {
				return;
			}
			String me = meAccount();
			db.beginTransaction();
			try {
				for (JSONObject row : rows) {
					JSONObject feed = row.optJSONObject("feed");
					String avatar = row.optString("avatar_url");
					if (avatar.length() == 0) {
						avatar = row.optString("avatar");
					}
					String key = row.optString("id");
					if (key.length() == 0) {
						key = row.optString("account") + "|" + row.optInt("type") + "|" + row.optString("date") + "|"
								+ (feed == null ? "" : feed.optString("id")) + "|" + row.optString("content");
					}
					ContentValues cv = new ContentValues();
					cv.put("me_account", me);
					cv.put("msg_key", key);
					cv.put("account", row.optString("account"));
					cv.put("nickname", row.optString("nickname"));
					cv.put("avatar", avatar);
					cv.put("time", row.optString("date"));
					cv.put("msg_type", row.optInt("type"));
					cv.put("content", row.optString("content"));
					cv.put("feed", feed == null ? null : feed.toString());
					cv.put("readed", 0);
					db.insertWithOnConflict(TBL_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * The unread notifications, newest first. Each item's feedItem holds the raw avatar (URL or
	 * icon index) in avatar, as FeedDetailActivity expects.
	 */
	public ArrayList<CircleMesItem> queryUnreadCommentMesList() {
		return queryUnread(-1);
	}

	ArrayList<CircleMesItem> queryUnread(int limit) {
		synchronized (lock) {
			if (db == null) {
				return null;
			}
			ArrayList<CircleMesItem> list = new ArrayList<CircleMesItem>();
			String sql = "select * from circle_msg where me_account=? and readed=0 order by _id desc";
			if (limit > 0) {
				sql += " limit " + limit;
			}
			Cursor c = db.rawQuery(sql, new String[] { meAccount() });
			while (c.moveToNext()) {
				CircleMesItem item = new CircleMesItem();
				item.account = c.getString(c.getColumnIndex("account"));
				item.nickame = c.getString(c.getColumnIndex("nickname"));
				item.avatar = c.getString(c.getColumnIndex("avatar"));
				item.time = c.getString(c.getColumnIndex("time"));
				item.msgType = c.getInt(c.getColumnIndex("msg_type"));
				item.content = c.getString(c.getColumnIndex("content"));
				item.feedItem = parseFeed(c.getString(c.getColumnIndex("feed")));
				list.add(item);
			}
			c.close();
			return list;
		}
	}

	private static NewThingsItem parseFeed(String json) {
		if (json == null) {
			return null;
		}
		try {
			NewThingsItem feed = DataManager.parseFeedItem(new JSONObject(json));
			// parseFeedItem keeps the avatar type ("0" URL, "1" icon) in avatar and the URL or
			// index in avatar_url; FeedDetailActivity wants the URL or index in avatar.
			feed.setAvatar(feed.getAvatar_url());
			return feed;
		} catch (Exception e) {
			return null;
		}
	}

	int queryUnreadNum() {
		synchronized (lock) {
			int num = 0;
			if (db != null) {
				Cursor c = db.rawQuery("select count(*) from circle_msg where me_account=? and readed=0",
						new String[] { meAccount() });
				if (c.moveToFirst()) {
					num = c.getInt(0);
				}
				c.close();
			}
			return num;
		}
	}

	void setAllMsgReaded() {
		synchronized (lock) {
			if (db != null) {
				ContentValues cv = new ContentValues();
				cv.put("readed", 1);
				db.update(TBL_NAME, cv, "me_account=?", new String[] { meAccount() });
			}
		}
	}

	/** Clears the notifications of the logged-in account. */
	public void deleteAllMsg() {
		synchronized (lock) {
			if (db != null) {
				db.delete(TBL_NAME, "me_account=?", new String[] { meAccount() });
			}
		}
	}
}
