/*
 * Keeps a reading app's bookshelf, per-chapter text records and bookmarks in one SQLite database,
 * and also reads and clears a message table, all through a single database handle shared by the
 * whole process. getInstance builds the helper and opens the database into the static db field.
 * Each method that works on these tables checks db and returns its empty value (null, 0, false, ""
 * or -1) when the open failed or close() has reset it. Shelf rows carry per-book state such as
 * downloaded, update_flag, cur_pos and txtnum, and book_txt rows carry each chapter's size and
 * cur_pos, which the progress queries add up. Online-book and chapter calls are passed on to the
 * DBHelper2 and DBHelper3 singletons.
 */
package com.garrenor.yuexinba;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.garrenor.data.UserInfo;
import com.garrenor.lib.FileUtils;
import com.garrenor.lib.Utils;
import com.garrenor.yuexinba.message.MessageItem;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Shared by all instances and set only in getInstance. It stays null if getWritableDatabase
	 * threw, so every table method then does nothing and returns its empty value. close() sets it
	 * back to null.
	 */
	private static SQLiteDatabase db = null;
	private static DBHelper instance = null;
	/**
	 * Serializes database access in most methods. It is a different monitor from the class monitor
	 * used by getInstance and from the instance monitor used by setChapterStatus and
	 * isBookChaptersSuc, so holding one of these does not block code that holds another.
	 */
	private static Object lock = new Object();

	/**
	 * Builds the helper from the application context and opens the database once. An open failure
	 * is swallowed, which leaves instance set but db null. Later calls then return the same helper
	 * without trying to open again, until close() clears instance.
	 */
	public static synchronized DBHelper getInstance() {
		if (null == instance) {
			instance = new DBHelper(YueApplication.getAppContext());
			try {
				db = instance.getWritableDatabase();
			} catch (Exception e) {
			}
		}
		return instance;
	}

	private static final String DB_NAME = "yuexinba.db";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored older version on the next
	 * open. A new install at this version runs only onCreate.
	 */
	private static final int VERSION = 3;

	public DBHelper(Context c) {
		super(c, DB_NAME, null, VERSION);
	}

	/**
	 * In this class, shelf.downloaded is only ever written as 2 by setBookDownloading, 1 by
	 * setBookDownloaded and 0 by setBookDownloadError, and the shelf queries turn a leftover 2
	 * back into 0. update_flag is written as 1 and 0 by setBookUpdateFlag and
	 * cancelBookUpdateFlag.
	 */
	private static final String CREATE_TBL3 = "create table shelf(_id integer primary key autoincrement,external integer,bookid text,name text,author text,cover_url text,last_chapter text,cur_pos integer,txtnum integer,update_flag integer,downloaded integer,last_visit Smalldatetime)";
	/**
	 * Holds one row per chapter, matched by bookid and txt_order. size and cur_pos are summed by
	 * the progress and size queries, and updateBookTxt sets downloaded to 1.
	 */
	private static final String CREATE_TBL4 = "create table book_txt(_id integer primary key autoincrement,bookid text,txt_order integer,txt_url text,downloaded integer,cur_pos integer,size integer)";
	private static final String CREATE_TBL5 = "create table book_mark(_id integer primary key autoincrement,external integer,bookid text,txt_order integer,mark_pos integer,content text,add_time Smalldatetime)";

	private static final String TBL_NAME3 = "shelf";
	private static final String TBL_NAME4 = "book_txt";
	private static final String TBL_NAME5 = "book_mark";

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created. last_chapter is already part of
		// CREATE_TBL3, so a new install never needs the ALTER in onUpgrade.
		db.execSQL(CREATE_TBL3);
		db.execSQL(CREATE_TBL4);
		db.execSQL(CREATE_TBL5);
	}

	/**
	 * Deletes every row of mes while holding lock, and swallows any failure.
	 */
	public void delAllMsg() {
		synchronized (lock) {
			if (null != db) {
				try {
					db.delete("mes", null, null);
				} catch (Throwable e) {
				}
			}
		}

	}

	/**
	 * Returns the avatar and nickname from the first mes row for this account pair whose to_from
	 * is 2. It returns null when there is no such row, when db is null or when the query throws.
	 * The break ends the loop after one row. It takes no lock because queryMsgList already holds
	 * lock when it calls this.
	 */
	private UserInfo queryPersonInfo(String me_account, String he_account) {
		UserInfo info = null;
		try {
			if (null != db) {
				Cursor c = db
						.rawQuery(
								"select * from mes where me_account=? and he_account=? and to_from == 2 limit 0,1",
								new String[] { me_account, he_account });
				if (null != c && c.getCount() > 0) {
					info = new UserInfo();
					c.moveToFirst();
					while (!c.isAfterLast()) {
						String avatar = c.getString(c
								.getColumnIndex("avatar_url"));
						String nickname = c.getString(c
								.getColumnIndex("nickname"));

						info.setAvatar(avatar);
						info.setNickname(nickname);
						break;
					}
				}
				if (null != c) {
					c.close();
				}
			}
		} catch (Throwable e) {
		}

		return info;
	}

	/**
	 * Turns every mes row, ordered by time, into a MessageItem. It returns null when db is null or
	 * the table has no rows. If a read throws partway, the items added so far are returned.
	 */
	public ArrayList<MessageItem> queryMsgList() {
		Cursor c = null;

		synchronized (lock) {
			ArrayList<MessageItem> result = null;

			try {
				if (null == db) {
					return result;
				}
				c = db.rawQuery("select * from mes order by time", null);
				if (null != c && c.getCount() > 0) {
					result = new ArrayList<MessageItem>();
					c.moveToFirst();
					while (!c.isAfterLast()) {
						String me_account = c.getString(c
								.getColumnIndex("me_account"));
						String he_account = c.getString(c
								.getColumnIndex("he_account"));
						int to_from = c.getInt(c.getColumnIndex("to_from"));
						String avatar = c.getString(c
								.getColumnIndex("avatar_url"));
						String nickname = c.getString(c
								.getColumnIndex("nickname"));
						String content = c.getString(c
								.getColumnIndex("content"));
						String time = c.getString(c.getColumnIndex("time"));
						int state = c.getInt(c.getColumnIndex("state"));

						MessageItem item = new MessageItem();
						item.meAccount = me_account;
						item.account = he_account;

						item.content = content;

						// A to_from value of 2 maps to from=1, and any other value maps to 0.
						if (to_from == 2) {
							item.from = 1;
						} else {
							item.from = 0;
						}
						item.nickname = nickname;
						item.avatar = avatar;

						// For to_from 1 rows, the stored nickname and avatar are replaced by those
						// of the pair's first to_from 2 row. When queryPersonInfo finds no such
						// row, the message is left out. For example, a pair with only to_from 1
						// rows adds nothing to the result.
						if (to_from == 1) {
							UserInfo info = queryPersonInfo(me_account,
									he_account);
							if (null != info) {
								item.nickname = info.getNickname();
								item.avatar = info.getAvatar();

								item.time = time;
								item.readed = state == 1 ? 1 : 0;

								result.add(item);
							}
						} else {
							item.time = time;
							item.readed = state == 1 ? 1 : 0;

							result.add(item);
						}

						c.moveToNext();
					}
					c.close();
				}
			} catch (Throwable e) {
			} finally {
				// Runs on every path, including after a throw in the loop, so the cursor is closed
				// even when the loop stops early.
				if (null != c) {
					c.close();
				}
			}

			return result;
		}
	}

	/**
	 * These are kept in fields so that close() can close them. Each delegate method fetches them
	 * again from getInstance() before using them.
	 */
	private DBHelper3 helper3 = null;
	private DBHelper2 helper2 = null;

	/**
	 * Drops the references to the secondary helpers as well. The delegate methods fetch them again
	 * from getInstance() on their next call. instance is reset as well, so
	 * getInstance() builds a new helper and reopens.
	 */
	@Override
	public void close() {
		synchronized (lock) {
			if (null != helper2) {
				helper2.close();
				helper2 = null;
			}
			if (null != helper3) {
				helper3.close();
				helper3 = null;
			}
			if (null != db) {
				if (db.isOpen()) {
					db.close();
				}
				db = null;
			}
			instance = null;
		}
	}

	public void insertShelf(ContentValues cv) {
		synchronized (lock) {
			if (null != db) {
				db.insert(TBL_NAME3, null, cv);
			}
		}
	}

	/**
	 * This flag belongs to the instance. After close() and a new getInstance(), the next history
	 * query resets downloading rows again.
	 */
	private boolean isFirstQueryShelfByHistory = true;

	/**
	 * Returns all shelf rows, most recent last_visit first, as ShelfItems. It returns null when db
	 * is null, and an empty list when the table is empty. A throw partway returns the items read
	 * so far.
	 */
	public ArrayList<ShelfItem> queryShelfByHistory() {
		Cursor c = null;

		synchronized (lock) {

			ArrayList<ShelfItem> array = null;
			try {
				if (null != db) {
					c = db.rawQuery(
							"select * from " + TBL_NAME3 + " order by "
									+ "last_visit desc", null);
					if (null != c) {
						array = new ArrayList<ShelfItem>();
						c.moveToFirst();
						while (!c.isAfterLast()) {
							int _id = c.getInt(c.getColumnIndex("_id"));
							int external = c.getInt(c
									.getColumnIndex("external"));
							String bookid = c.getString(c
									.getColumnIndex("bookid"));
							String name = c.getString(c
									.getColumnIndex("name"));
							String author = c.getString(c
									.getColumnIndex("author"));
							String cover_url = c.getString(c
									.getColumnIndex("cover_url"));
							int cur_pos = c.getInt(c
									.getColumnIndex("cur_pos"));
							int txtnum = c.getInt(c
									.getColumnIndex("txtnum"));
							int update_flag = c.getInt(c
									.getColumnIndex("update_flag"));
							int downloaded = c.getInt(c
									.getColumnIndex("downloaded"));
							// 首次查询时，把仍处于下载中(2)的书籍重置为未下载(0)
							if (isFirstQueryShelfByHistory
									&& downloaded == 2) {
								downloaded = 0;
								getInstance().setBookDownloadError(bookid);
							}
							ShelfItem item = new ShelfItem(_id, external,
									bookid, name, author, cover_url,
									cur_pos, txtnum, update_flag,
									downloaded, false);
							array.add(item);

							c.moveToNext();
						}
						c.close();
					}
					// This is set even when the table was empty, so the reset happens on one call
					// only. If db was null, or the query threw, the flag stays true.
					isFirstQueryShelfByHistory = false;
				}
			} catch (Exception e) {
			}

			return array;
		}
	}

	private boolean isFirstQueryShelfByName = true;

	/**
	 * Builds the same ShelfItems as queryShelfByHistory but ordered by name, and it has its own
	 * first-call flag. Because of that, each of the two queries resets downloading rows once.
	 */
	public ArrayList<ShelfItem> queryShelfByName() {
		Cursor c = null;

		synchronized (lock) {

			ArrayList<ShelfItem> array = null;
			try {
				if (null != db) {
					c = db.rawQuery(
							"select * from shelf order by name", null);
					if (null != c) {
						array = new ArrayList<ShelfItem>();
						c.moveToFirst();
						while (!c.isAfterLast()) {
							int _id = c.getInt(c.getColumnIndex("_id"));
							int external = c.getInt(c
									.getColumnIndex("external"));
							String bookid = c.getString(c
									.getColumnIndex("bookid"));
							String name = c.getString(c
									.getColumnIndex("name"));
							String author = c.getString(c
									.getColumnIndex("author"));
							String cover_url = c.getString(c
									.getColumnIndex("cover_url"));
							int cur_pos = c.getInt(c
									.getColumnIndex("cur_pos"));
							int update_flag = c.getInt(c
									.getColumnIndex("update_flag"));
							int downloaded = c.getInt(c
									.getColumnIndex("downloaded"));
							int txtnum = c.getInt(c
									.getColumnIndex("txtnum"));
							// external为5的书籍不列出
							if (external == 5) {
								// The cursor must move on before continue, otherwise the loop
								// would read the same row again and never end.
								c.moveToNext();
								continue;
							}
							// external为2的书籍在作者后附上最新章节
							if (external == 2) {
								// getColumnIndex returns -1 when the column is missing, and the
								// append is then skipped. Example: author "Lu" with last_chapter
								// "Ch 9" becomes "Lu(Ch 9)", while an empty last_chapter leaves
								// the author unchanged.
								int pos = c.getColumnIndex("last_chapter");
								if (pos != -1) {
									String last_chapter = c
											.getString(pos);
									if (!Utils.isEmpty(last_chapter)) {
										author += "("
												+ last_chapter
												+ ")";
									}
								}
							}
							// 首次查询时，把仍处于下载中(2)的书籍重置为未下载(0)
							if (isFirstQueryShelfByName
									&& downloaded == 2) {
								downloaded = 0;
								getInstance().setBookDownloadError(bookid);
							}
							ShelfItem item = new ShelfItem(_id, external,
									bookid, name, author, cover_url,
									cur_pos, txtnum, update_flag,
									downloaded, false);
							array.add(item);

							c.moveToNext();
						}
						c.close();
					}
					isFirstQueryShelfByName = false;
				}
			} catch (Exception e) {
			}

			return array;
		}
	}

	/**
	 * Works out the share of a book read as the sum of cur_pos over the sum of size across its
	 * book_txt rows. Example: sizes 100 and 300 with cur_pos 100 and 50 give 150/400 = 0.375. With
	 * no rows, or a total size of 0, it returns 0 instead of dividing.
	 */
	public float queryInReadPertg(String bookid) {
		synchronized (lock) {
			if (null != db) {
				int total = 0, ready = 0;
				Cursor c = db
						.rawQuery("select * from " + TBL_NAME4
								+ " where bookid=?", new String[] { bookid });
				c.moveToFirst();
				while (!c.isAfterLast()) {
					int size = c.getInt(c.getColumnIndex("size"));
					total += size;
					int cur_pos = c.getInt(c.getColumnIndex("cur_pos"));
					ready += cur_pos;
					c.moveToNext();
				}
				c.close();
				if (0 == total) {
					return 0;
				}
				float pertg = (float) ready / total;
				return pertg;
			}
			return 0;
		}
	}

	/**
	 * True when at least one shelf row has this bookid. It also returns false when db is null.
	 */
	public boolean isExistBook(String bookid) {
		synchronized (lock) {
			if (null != db) {
				Cursor c = db.rawQuery("select * from " + TBL_NAME3
						+ " where bookid=?", new String[] { bookid });
				if (c.getCount() > 0) {
					c.close();
					return true;
				} else {
					c.close();
				}
			}
			return false;
		}
	}
	
	/**
	 * Does the same lookup as isExistBook but returns three results: 1 for found, 0 for not found,
	 * and -1 when db is null or the query throws. This lets callers tell a missing book apart from
	 * a database that could not be read.
	 */
	public int isExistShelf(String bookid){
		synchronized (lock) {
			try {
				if(null == db){
					return -1;
				}
				Cursor c = db.rawQuery("select * from " + TBL_NAME3
						+ " where bookid=?", new String[] { bookid });
				if (c.getCount() > 0) {
					c.close();
					return 1;
				} else {
					c.close();
					return 0;
				}
			} catch (Throwable e) {
				return -1;
			}
			
		}
	}

	/**
	 * Only rows with external=1 whose cover_url equals the argument count as a match.
	 */
	public boolean isExistLocalBook(String item) {
		synchronized (lock) {
			if (null != db) {
				Cursor c = db
						.rawQuery("select * from " + TBL_NAME3
								+ " where external=1 and cover_url=?",
								new String[] { item });
				if (c.getCount() > 0) {
					c.close();
					return true;
				} else {
					c.close();
				}
			}
			return false;
		}
	}

	/**
	 * 书籍更新检查
	 * 
	 * @return 已下载的待更新的在书架的书籍信息
	 */
	public Cursor bookUpdateCheck() {
		synchronized (lock) {
			if (null != db) {
				Cursor c = db
						.rawQuery(
								"select * from " + TBL_NAME3
										+ " where update_flag=0 and downloaded=1",
								null);
				// The caller owns this cursor and must close it. The method returns null when db
				// is null.
				return c;
			}
			return null;
		}
	}

	/**
	 * 通过id查询书籍的章节数目
	 */
	public int getBookTxtNum(String id) {
		synchronized (lock) {
			if (null != db) {
				Cursor c = db.rawQuery("select * from " + TBL_NAME3
						+ " where bookid=?", new String[] { id });
				if (null != c) {
					if (c.getCount() > 0) {
						c.moveToFirst();
						while (!c.isAfterLast()) {
							int txtnum = c
									.getInt(c.getColumnIndex("txtnum"));
							c.close();
							return txtnum;
						}
					}
					c.close();
				}
			}
		}
		return 0;
	}

	public void setExternalBookLastVisit(int _id, String last_visit) {
		synchronized (lock) {
			if (null != db) {
				ContentValues values = new ContentValues();
				values.put("last_visit", last_visit);
				int ret = 0, i = 0;
				// Tries the update at most six times: i counts attempts and the loop stops after
				// the sixth. It stops early once an attempt reports exactly one changed row. When
				// no row has this _id, all six attempts run.
				while (true) {
					if (ret == 1) {
						break;
					}
					ret = db.update(TBL_NAME3, values, "_id=?",
							new String[] { _id + "" });
					if (++i > 5) {
						break;
					}
				}
			}
		}
	}

	/**
	 * The outer try swallows any exception from the update loop. In setExternalBookLastVisit the
	 * same exception would reach the caller.
	 */
	public void setInternalBookLastVisit(String bookid, String last_visit) {
		try {
			synchronized (lock) {
				if (null != db) {
					ContentValues values = new ContentValues();
					values.put("last_visit", last_visit);
					int ret = 0, i = 0;
					while (true) {
						if (ret == 1) {
							break;
						}
						ret = db.update(TBL_NAME3, values, "bookid=?",
								new String[] { bookid });
						if (++i > 5) {
							break;
						}
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 书籍阅读进度设置
	 */
	public void setExternalBookProgress(int _id, int cur_pos) {
		synchronized (lock) {
			if (null != db) {
				ContentValues values = new ContentValues();
				values.put("cur_pos", cur_pos);
				int ret = 0, i = 0;
				// Uses the same six-attempt loop as setExternalBookLastVisit, here writing
				// cur_pos.
				while (true) {
					if (ret == 1) {
						break;
					}
					ret = db.update(TBL_NAME3, values, "_id=?",
							new String[] { _id + "" });
					if (++i > 5) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Writes the shelf row's cur_pos with the six-attempt loop. Exceptions are swallowed.
	 */
	public void setInternalBookPos(String bookid, int cur_pos) {
		try {
			synchronized (lock) {
				if (null != db) {
					ContentValues values = new ContentValues();
					values.put("cur_pos", cur_pos);
					int ret = 0, i = 0;
					while (true) {
						if (ret == 1) {
							break;
						}
						ret = db.update("shelf", values, "bookid=?",
								new String[] { bookid });
						if (++i > 5) {
							break;
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Marks one chapter as fully read by copying its size into cur_pos, so queryInReadPertg counts
	 * that chapter in full. Only disk I/O exceptions are caught.
	 */
	public void setInternalBookReadFull(String bookid, int txt_order) {
		try {
			synchronized (lock) {
				if (null != db) {
					db.execSQL("UPDATE " + TBL_NAME4
							+ " SET cur_pos=size WHERE bookid=? and txt_order=?",
							new Object[] { bookid, txt_order });
				}
			}
		} catch (SQLiteDiskIOException e) {
		}
	}

	/**
	 * Stores the read offset within one chapter row. These cur_pos values are what
	 * queryInReadPertg and getInternalBookPreSize add up.
	 */
	public void setInternalBookProgress(String bookid, int txt_order,
			int cur_pos) {
		try {
			synchronized (lock) {
				if (null != db) {
					ContentValues values = new ContentValues();
					values.put("cur_pos", cur_pos);
					int ret = 0, i = 0;
					while (true) {
						if (ret == 1) {
							break;
						}
						ret = db.update(TBL_NAME4, values,
								"bookid=? and txt_order=?", new String[] {
										bookid, txt_order + "" });
						if (++i > 5) {
							break;
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Writes txtnum with the six-attempt loop. Exceptions are swallowed.
	 */
	public void updateBookTxtNum(String bookid, int txtnum) {
		try {
			synchronized (lock) {
				if (null != db) {
					ContentValues values = new ContentValues();
					values.put("txtnum", txtnum);
					int ret = 0, i = 0;
					while (true) {
						if (ret == 1) {
							break;
						}
						ret = db.update(TBL_NAME3, values, "bookid=?",
								new String[] { bookid });
						if (++i > 5) {
							break;
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	public void updateBookPath(String bookid, String path) {
		try {
			synchronized (lock) {
				if (null != db) {
					ContentValues values = new ContentValues();
					values.put("cover_url", path);
					db.update(TBL_NAME3, values, "bookid=?",
							new String[] { bookid });
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Applies whatever columns the caller passes to every shelf row with this bookid, in one
	 * attempt. Exceptions are swallowed.
	 */
	public void updateShelf(String bookid, ContentValues values) {
		try {
			synchronized (lock) {
				if (null != db) {
					db.update(TBL_NAME3, values, "bookid=?",
							new String[] { bookid });
				}
			}
		} catch (Exception e) {
		}
	}

	public void setBookUpdateFlag(String bookid) {
		// A null bookid returns before any lock or database call.
		if (null == bookid) {
			return;
		}

		synchronized (lock) {
			if (null != db) {
				ContentValues values = new ContentValues();
				values.put("update_flag", 1);
				int ret = 0, i = 0;
				while (true) {
					if (ret == 1) {
						break;
					}
					ret = db.update(TBL_NAME3, values, "bookid=?",
							new String[] { bookid });
					if (++i > 5) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Writes the column that queryShelfByName appends to the author for external=2 books.
	 */
	public void setBookLastChapter(String bookid, String lastChapter) {
		if (null == bookid) {
			return;
		}
		synchronized (lock) {
			if (null != db) {
				ContentValues values = new ContentValues();
				values.put("last_chapter", lastChapter);
				db.update(TBL_NAME3, values, "bookid=?",
						new String[] { bookid });
			}
		}
	}

	/**
	 * 设置图书地址
	 */
	public void updateBookpath(String bookid, String cover_url) {
		synchronized (lock) {
			if (null != db) {
				ContentValues values = new ContentValues();
				values.put("cover_url", cover_url);
				db.update(TBL_NAME3, values, "bookid=?",
						new String[] { bookid });
			}
		}
	}

	/**
	 * Writes size into txtnum, the same column updateBookTxtNum sets, but with a single attempt.
	 */
	public void updateBookSize(String bookid, int size) {
		synchronized (lock) {
			if (null != db) {
				ContentValues values = new ContentValues();
				values.put("txtnum", size);
				db.update(TBL_NAME3, values, "bookid=?",
						new String[] { bookid });
			}
		}
	}

	public void cancelBookUpdateFlag(String bookid) {
		synchronized (lock) {
			if (null != db) {
				ContentValues values = new ContentValues();
				values.put("update_flag", 0);
				int ret = 0, i = 0;
				while (true) {
					if (ret == 1) {
						break;
					}
					ret = db.update(TBL_NAME3, values, "bookid=?",
							new String[] { bookid });
					if (++i > 5) {
						break;
					}
				}
			}
		}
	}

	/**
	 * A value of 2 is the in-progress state that the first shelf query of each instance turns back
	 * into 0.
	 */
	public void setBookDownloading(String bookid) {
		synchronized (lock) {
			if (null != db) {
				ContentValues values = new ContentValues();
				values.put("downloaded", 2);
				int ret = 0, i = 0;
				while (true) {
					if (ret == 1) {
						break;
					}
					ret = db.update(TBL_NAME3, values, "bookid=?",
							new String[] { bookid });
					if (++i > 5) {
						break;
					}
				}
			}
		}
	}

	public void setBookDownloaded(String bookid) {
		synchronized (lock) {
			if (null != db) {
				ContentValues values = new ContentValues();
				values.put("downloaded", 1);
				int ret = 0, i = 0;
				while (true) {
					if (ret == 1) {
						break;
					}
					ret = db.update(TBL_NAME3, values, "bookid=?",
							new String[] { bookid });
					if (++i > 5) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Takes no lock so the shelf queries can call it while holding lock. Called from elsewhere, it
	 * runs without synchronization.
	 */
	public void setBookDownloadError(String bookid) {
		if (null != db) {
			ContentValues values = new ContentValues();
			values.put("downloaded", 0);
			db.update(TBL_NAME3, values, "bookid=?", new String[] { bookid });
		}
	}

	/**
	 * Replaces bookid with an empty string in each matching row, so lookups by the old id stop
	 * finding those rows. The rows themselves stay in the table.
	 */
	public void setBookIdNull(String bookid) {
		synchronized (lock) {
			if (null != db) {
				ContentValues values = new ContentValues();
				values.put("bookid", "");
				int ret = 0, i = 0;
				while (true) {
					if (ret == 1) {
						break;
					}
					ret = db.update(TBL_NAME3, values, "bookid=?",
							new String[] { bookid });
					if (++i > 5) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns the name from the first shelf row with this bookid. It returns "" when nothing
	 * matches, db is null or the query throws. It takes no lock.
	 */
	public String getBookNameById(String bookid) {
		String result = "";
		try {
			if (null != db) {
				Cursor c = db.rawQuery(
						"select name from shelf where bookid=?",
						new String[] { bookid });
				if (c.getCount() > 0) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						String name = c.getString(c
								.getColumnIndex("name"));
						result = name;
						break;
					}
				}
				c.close();
			}
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Adds up size over every book_txt row of the book. It returns 0 when there are no rows or db
	 * is null.
	 */
	public int getInternalBookSize(String bookid) {
		synchronized (lock) {
			if (null != db) {
				Cursor c = db.rawQuery("select * from " + TBL_NAME4
						+ " where bookid=?", new String[] { bookid });
				int result = 0;
				if (0 != c.getCount()) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						int size = c.getInt(c.getColumnIndex("size"));
						result += size;
						c.moveToNext();
					}
					c.close();
					return result;
				}
				c.close();
			}
			return 0;
		}
	}

	/**
	 * Adds up cur_pos over the rows whose txt_order is below the given one. Example: chapters 1
	 * and 2 with cur_pos 500 and 200, asked for chapter 3, give 700. Chapter 1 returns 0 without
	 * running a query.
	 */
	public int getInternalBookPreSize(String bookid, int txt_order) {
		synchronized (lock) {
			if (txt_order == 1) {
				return 0;
			} else if (null != db) {
				Cursor c = db.rawQuery("select * from " + TBL_NAME4
						+ " where bookid=? and txt_order<?", new String[] {
						bookid, txt_order + "" });
				int result = 0;
				if (0 != c.getCount()) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						int size = c.getInt(c.getColumnIndex("cur_pos"));
						result += size;
						c.moveToNext();
					}
					c.close();
					return result;
				}
				c.close();
			}
			return 0;
		}
	}

	/**
	 * Reads txt_url for one chapter and passes it through FileUtils.getTxtPath. It returns "" for
	 * txt_order 0, for no matching row, or when db is null.
	 */
	public String getInternalBookTxtUrl(String bookid, int txt_order,
			Context c) {
		synchronized (lock) {
			if (0 == txt_order) {
				return "";
			} else if (null != db) {
				Cursor cursor = db.rawQuery("select * from " + TBL_NAME4
						+ " where bookid=? and txt_order=?", new String[] {
						bookid, txt_order + "" });

				if (0 == cursor.getCount()) {
					cursor.close();
					return "";
				}
				String str_temp = "";
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					str_temp = cursor.getString(cursor
							.getColumnIndex("txt_url"));
					break;
				}
				String result = FileUtils.getTxtPath(str_temp);
				cursor.close();
				return result;
			}
			return "";
		}
	}

	/**
	 * True only when at least one row was deleted. Any throwable gives false.
	 */
	public boolean deleteBook(String bookid) {
		synchronized (lock) {
			if (null != db) {
				try {
					int ret = db.delete(TBL_NAME3, "bookid=?",
							new String[] { bookid });
					if (ret <= 0) {
						return false;
					} else {
						return true;
					}
				} catch (Throwable e) {
				}
			}
			return false;
		}
	}

	/**
	 * Removes every chapter row of the book. It returns false when nothing was deleted or the
	 * delete threw.
	 */
	public boolean deleteBookTxt(String bookid) {
		synchronized (lock) {
			if (null != db) {
				try {
					int ret = db.delete(TBL_NAME4, "bookid=?",
							new String[] { bookid });
					if (ret <= 0) {
						return false;
					} else {
						return true;
					}
				} catch (Throwable e) {
				}
			}
			return false;
		}
	}

	/**
	 * Deletes only rows with external=1 whose cover_url equals item.
	 */
	public boolean deleteLocalBook(String item) {
		synchronized (lock) {
			if (null != db) {
				try {
					int ret = db.delete(TBL_NAME3,
							"external=1 and cover_url=?",
							new String[] { item });
					if (ret <= 0) {
						return false;
					} else {
						return true;
					}
				} catch (Throwable e) {
				}
			}
			return false;
		}
	}

	/**
	 * Unlike the one-argument overload, bookid must also match, and exceptions reach the caller.
	 */
	public boolean deleteLocalBook(String bookid, String txtUrl) {
		synchronized (lock) {
			if (null != db) {
				int ret = db.delete(TBL_NAME3,
						"external=1 and bookid=? and cover_url=?",
						new String[] { bookid, txtUrl });
				if (ret > 0) {
					return true;
				}
			}
			return false;
		}
	}

	public void insertBookTxt(ContentValues values) {
		synchronized (lock) {
			if (null != db) {
				db.insert(TBL_NAME4, null, values);
			}
		}
	}

	/**
	 * Returns every book_txt row of the book, whatever its downloaded value. The caller must close
	 * the cursor.
	 */
	public Cursor queryBookTxtUnDownload(String bookid) {
		synchronized (lock) {
			if (null != db) {
				Cursor c = db.rawQuery("select * from " + TBL_NAME4
						+ " where bookid=?", new String[] { bookid });
				return c;
			}
			return null;
		}
	}

	/**
	 * Returns only chapter rows already marked downloaded=1 by updateBookTxt. The caller closes
	 * the cursor.
	 */
	public Cursor queryBookTxtDownload(String bookid) {
		synchronized (lock) {
			if (null != db) {
				Cursor c = db.rawQuery("select * from " + TBL_NAME4
						+ " where bookid=? and downloaded=1",
						new String[] { bookid });
				return c;
			}
			return null;
		}
	}

	/**
	 * The caller closes the returned cursor. The method returns null when db is null.
	 */
	public Cursor getBookTxtInfo(String bookid, int txt_order) {
		synchronized (lock) {
			if (null != db) {
				Cursor c = db.rawQuery("select * from " + TBL_NAME4
						+ " where bookid=? and txt_order=?", new String[] {
						bookid, txt_order + "" });
				return c;
			}
			return null;
		}
	}

	/**
	 * Marks a chapter as downloaded and stores its length as size, the value queryInReadPertg
	 * divides by. It uses the six-attempt loop.
	 */
	public void updateBookTxt(String bookid, int txt_order, int txt_len) {
		synchronized (lock) {
			if (null != db) {
				ContentValues values = new ContentValues();
				values.put("downloaded", 1);
				values.put("size", txt_len);
				int ret = 0, i = 0;
				while (true) {
					if (ret == 1) {
						break;
					}
					ret = db.update(TBL_NAME4, values,
							"bookid=? and txt_order=?", new String[] { bookid,
									String.valueOf(txt_order) });
					if (++i > 5) {
						break;
					}
				}
			}
		}
	}

	/**
	 * 删除书籍的全部txt记录
	 * 
	 * @param bookid
	 *            书籍id
	 */
	public void delBookTxt(String bookid) {
		synchronized (lock) {
			if (null != db) {
				db.delete(TBL_NAME4, "bookid=?", new String[] { bookid });
			}
		}
	}

	public void delBookTxtOrder(String bookId, int txtOrder) {
		synchronized (lock) {
			if (null != db) {
				db.delete(TBL_NAME4, "bookid=? and txt_order=?",
						new String[] { bookId, String.valueOf(txtOrder) });
			}
		}
	}

	/**
	 * Returns the new row id, or -1 when db is null. SQLiteDatabase.insert also returns -1 when
	 * the insert fails.
	 */
	public long insertBookMark(ContentValues values) {
		synchronized (lock) {
			if (null == db) {
				return -1;
			}
			return db.insert(TBL_NAME5, null, values);
		}
	}

	public Cursor queryBookMark(String bookid) {
		synchronized (lock) {
			if (null != db) {
				// Bookmarks come back in ascending add_time order. The caller closes the cursor.
				Cursor c = db.rawQuery("select * from " + TBL_NAME5
						+ " where bookid=? order by add_time",
						new String[] { bookid });
				return c;
			}
			return null;
		}
	}

	public void delBookMarkAll(String bookid) {
		synchronized (lock) {
			if (null != db) {
				db.delete(TBL_NAME5, "bookid=?", new String[] { bookid });
			}
		}
	}

	public void delBookMarkItem(String _id) {
		synchronized (lock) {
			if (null != db) {
				db.delete(TBL_NAME5, "_id=?",
						new String[] { _id });
			}
		}
	}

	public OnlineBookItem existOnlineBook(String bookid) {
		helper2 = DBHelper2.getInstance();
		// When DBHelper2 is unavailable, the caller gets this freshly built item instead of null.
		OnlineBookItem item = new OnlineBookItem();
		if (null != helper2) {
			item = helper2.existOnlineBook(bookid);
		}
		return item;
	}

	public void updateOnlineBook(String bookid, int txt_order, int txt_file,
			int cur_pos) {
		helper2 = DBHelper2.getInstance();
		if (null != helper2) {
			helper2.updateOnlineBook(bookid, txt_order, txt_file, cur_pos);
		}
	}

	public void delOnlineReadItem(String bookid) {
		helper2 = DBHelper2.getInstance();
		if (null != helper2) {
			helper2.delOnlineReadItem(bookid);
		}
	}

	public int queryOnlineBookPro(String bookid) {
		helper2 = DBHelper2.getInstance();
		if (null != helper2) {
			return helper2.queryOnlineBookPro(bookid);
		}
		// Returns 0 when DBHelper2's instance is null.
		return 0;
	}

	public ChapterItem existChapterItem(String bookId, String chapterId) {
		helper3 = DBHelper3.getInstance();
		if (null != helper3) {
			return helper3.existChapterItem(bookId, chapterId);
		}
		// Returns null when DBHelper3's instance is null.
		return null;
	}

	public ChapterItem existChapterPro(String bookId, String pro) {
		helper3 = DBHelper3.getInstance();
		if (null != helper3) {
			return helper3.existChapterPro(bookId, pro);
		}
		return null;
	}

	public void insertChapters(ArrayList<ChapterItem> array, int pageId) {
		// Calls DBHelper3's singleton directly, without storing it in helper3.
		DBHelper3.getInstance().insertChapters(array, pageId);
	}

	public void delChapter(String bookid) {
		helper3 = DBHelper3.getInstance();
		if (null != helper3) {
			helper3.delChapter(bookid);
		}
	}

	/**
	 * Synchronized on this helper instance, not on lock.
	 */
	public synchronized void setChapterStatus(String bookId, String chapterId,
			int status) {
		helper3 = DBHelper3.getInstance();
		if (null != helper3) {
			helper3.setChapterStatus(bookId, chapterId, status);
		}
	}

	/**
	 * True only when DBHelper3 returns at least chaptersNum chapters and every one of them is in
	 * status 1 with content on disk. Example: asked for 10, twelve complete chapters give true,
	 * while nine chapters give false.
	 */
	public synchronized boolean isBookChaptersSuc(String bookid, int sourceId,
			int chaptersNum) {
		helper3 = DBHelper3.getInstance();
		if (null != helper3) {
			ArrayList<ChapterItem> array = helper3.queryBookChapters(bookid,
					sourceId);
			if (null != array && array.size() >= chaptersNum) {
				int size = array.size();
				for (int i = 0; i < size; i++) {
					ChapterItem item = array.get(i);
					if (item.getStatus() != 1) {
						return false;
					}
					// A chapter also fails when BookReadHelper.chapterContentExist gives an empty
					// path. The first failing chapter ends the check.
					String chapterPath = BookReadHelper.chapterContentExist(
							bookid, item.getCurId());
					if (TextUtils.isEmpty(chapterPath)) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Databases at version 1 or 2 gain last_chapter, which queryShelfByName reads and
		// setBookLastChapter writes.
		if (oldVersion < 3) {
			String update = "ALTER TABLE " + TBL_NAME3
					+ " ADD last_chapter text";
			db.execSQL(update);
		}
	}
}
