/*
 * Keeps the bookmark table of the shared database file and offers static calls that each open
 * their own connection, do one read or write and close it in a finally block. The helper is built
 * on each call from the application context, so no Activity is held. Bookmarks are keyed by
 * account: a mobile number or email before login and the uid after it, which
 * updateBookMarkFromAccountToUid rewrites. The server sync writes through saveBookMarks, and the
 * reader looks one bookmark up with getBookMarkByArgs.
 */
package com.norveza.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norveza.beans.BookMarkInfo;
import com.norveza.common.Config;

import java.util.List;

/** The bookmarks of norveza.db (table book_mark, Config.TABLE_DATA_SHUQIAN). */
public class BookMarkHelper extends SQLiteOpenHelper {

	private BookMarkHelper(Context context) {
		super(context.getApplicationContext(), Config.DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(Config.TABLE_DATA_SHUQIAN);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private static SQLiteDatabase open(Context context) {
		SQLiteDatabase db = new BookMarkHelper(context).getWritableDatabase();
		// onCreate runs only when the file is first created, so the table statement also runs on
		// every open; it must therefore succeed against a table that already exists.
		db.execSQL(Config.TABLE_DATA_SHUQIAN);
		return db;
	}

	/** Bookmarks saved under the mobile number or the email before login move to the uid. */
	public static void updateBookMarkFromAccountToUid(Context context, String mobile, String email, String uid) {
		SQLiteDatabase db = open(context);
		try {
			ContentValues cv = new ContentValues();
			cv.put("account", uid);
			// String.valueOf turns a null mobile or email into the text "null", so the bind values
			// are never null; rows whose account equals either value are moved to the uid.
			db.update("book_mark", cv, "account=? or account=?",
					new String[] { String.valueOf(mobile), String.valueOf(email) });
		} finally {
			db.close();
		}
	}

	/** The bookmark of file with type for uid, or null. */
	public static BookMarkInfo getBookMarkByArgs(Context context, String file, String type, String uid) {
		SQLiteDatabase db = open(context);
		Cursor c = null;
		try {
			c = db.rawQuery("select type, mark_title, filename, param1, param2, book_id, chapter_id,"
					+ " chapter_filename, numchapter, img_url from book_mark where filename=? and type=? and account=?",
					new String[] { String.valueOf(file), String.valueOf(type), String.valueOf(uid) });
			// With no match the cursor is empty and null is returned; with several matches only
			// the first row is read.
			if (!c.moveToFirst()) {
				return null;
			}
			BookMarkInfo info = new BookMarkInfo();
			info.setType(c.getString(0));
			info.setMarkTitle(c.getString(1));
			info.setFileName(c.getString(2));
			info.setParam1(c.getString(3));
			info.setParam2(c.getString(4));
			info.setBookId(c.getString(5));
			info.setChapterId(c.getString(6));
			info.setChapterFileName(c.getString(7));
			info.setNumchapter(c.getInt(8));
			info.setImgUrl(c.getString(9));
			return info;
		} finally {
			// The cursor is closed before the database, on both the return path and the exception
			// path.
			if (c != null) {
				c.close();
			}
			db.close();
		}
	}

	/** Stores the bookmarks fetched from the server for uid, replacing the same book's earlier one. */
	public static void saveBookMarks(Context context, List<BookMarkInfo> marks, String uid) {
		SQLiteDatabase db = open(context);
		try {
			for (BookMarkInfo m : marks) {
				// Deleting the row with the same book_id, type and account first keeps one
				// bookmark per book and type for each account; filename and chapter_filename are
				// not written, so they stay unset in the new row.
				db.delete("book_mark", "book_id=? and type=? and account=?",
						new String[] { String.valueOf(m.getBookId()), String.valueOf(m.getType()), String.valueOf(uid) });
				ContentValues cv = new ContentValues();
				cv.put("type", m.getType());
				cv.put("mark_title", m.getMarkTitle());
				cv.put("img_url", m.getImgUrl());
				cv.put("book_id", m.getBookId());
				cv.put("chapter_id", m.getChapterId());
				cv.put("param1", m.getParam1());
				cv.put("param2", m.getParam2());
				cv.put("numchapter", m.getNumchapter());
				cv.put("create_time", System.currentTimeMillis());
				cv.put("account", uid);
				db.insert("book_mark", null, cv);
			}
		} finally {
			db.close();
		}
	}
}
