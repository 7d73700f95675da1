/*
 * Stores reading progress for online books in one SQLite table, keyed by book id. A lazily created
 * singleton holds the writable database in a static field, and every method synchronizes on one
 * shared lock. Writes use a select-then-update-or-insert pattern. close() clears both statics, so
 * the next getInstance opens everything again.
 */
package com.garrenor.yuexinba;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper2 extends SQLiteOpenHelper
{
	private static final String DB_NAME = "onlineread.db";
	//online_read表
	private static final String TBL_NAME6 = "online_read";
	/**
	 * bookid has no uniqueness constraint; updateOnlineBook keeps it to one row per id by checking
	 * for an existing row before inserting.
	 */
	private static final String CREATE_TBL6 = "create table online_read(_id integer primary key autoincrement,bookid text,txt_order integer,txt_file integer,cur_pos integer)";
		
	/**
	 * Opened once in getInstance; it stays null if opening failed or after close, and each method
	 * checks it first.
	 */
	private static SQLiteDatabase db = null;
	private static Object lock = new Object();
	
	private static DBHelper2 instance = null;
	public static DBHelper2 getInstance() {
		// If getWritableDatabase throws, instance is still kept with db null, so later calls fall
		// back to defaults until close() resets both.
		synchronized (lock) {
		if (instance == null) {
			instance = new DBHelper2(YueApplication.getAppContext());
			try {
				db = instance.getWritableDatabase();
			} catch (Exception e) {
				
			}
		}
		return instance;
		}
	}
	
	public DBHelper2(Context context)
	{
		// Schema version 2 is passed to the helper; onCreate runs only when the database file is
		// first created.
		super(context,DB_NAME,null,2);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		//online_read表存储图书的阅读进度
		db.execSQL(CREATE_TBL6);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}
	
	/**
	 * Returns a new item in every case; its fields are filled from the first matching row, and
	 * with no match or no database it is returned as constructed.
	 */
	public OnlineBookItem existOnlineBook(String bookid) {
		synchronized (lock) {
			OnlineBookItem item = new OnlineBookItem();
			if (db != null) {
				Cursor c = db.rawQuery("select * from online_read where bookid=?", new String[]{bookid});
				if (c.getCount() > 0) {
					c.moveToFirst();
			        // The break means the loop body runs at most once, so only the first row is
			        // read.
			        while (!c.isAfterLast()) {
			        	item.setTxt_order(c.getInt(c.getColumnIndex("txt_order")));
			        	item.setTxt_file(c.getInt(c.getColumnIndex("txt_file")));
			        	item.setCur_pos(c.getInt(c.getColumnIndex("cur_pos")));
			        	break;
			        }
			    c.close();
				} else {
					c.close();
			}	
			}		
		    return item;
		}
	}
	
	public void updateOnlineBook(String bookid, int txt_order, int txt_file, int cur_pos) {
		synchronized (lock) {
			if (db != null) {
				Cursor c = db.rawQuery("select * from online_read where bookid=?", new String[]{bookid});
				// An existing row for this id is updated in place; otherwise one new row is
				// inserted with all four columns.
				if (c.getCount() > 0) {
					ContentValues values = new ContentValues();
					values.put("txt_order", txt_order);
					values.put("txt_file", txt_file);
					values.put("cur_pos", cur_pos);
					db.update("online_read", values, "bookid=?", new String[]{bookid});
					c.close();
				} else {
					ContentValues values = new ContentValues();
					values.put("bookid", bookid);
					values.put("txt_order", txt_order);
					values.put("txt_file", txt_file);
					values.put("cur_pos", cur_pos);
					db.insert("online_read", null, values);
					c.close();
				}
			}
		}
	}
	
	//返回已阅读的卷（txt_file）
	public int queryOnlineBookPro(String bookid) {
		synchronized (lock) {
			// 0 is returned when there is no row, no database, or when any Throwable is caught.
			int ret_order = 0;
			try {
				if (db != null) {
					Cursor c = db.rawQuery("select * from online_read where bookid=?", new String[]{bookid});
					if (c.getCount() > 0) {
						c.moveToFirst();
				        while (!c.isAfterLast()) {			        	
				        	ret_order = c.getInt(c.getColumnIndex("txt_file"));
				        	break;
				        }
				        c.close();
					} else {
						c.close();
					}
				}
		    } catch (Throwable e) {
		    	
		    }
			return ret_order;
		}
	}
	
    public void delOnlineReadItem(String bookid) {
    	synchronized (lock) {
    		if (db != null) {
    			// Removes every row with this book id; does nothing when the database failed to
    			// open.
    			db.delete("online_read", "bookid=?", new String[] { bookid });
    		}
    	}
    }
    
    @Override
    public void close() {
    	synchronized (lock) {
    	// Clearing instance along with db makes the next getInstance build a new helper and reopen
    	// the file.
    	if (db != null) {
    		if (db.isOpen())
    			db.close();
    		db = null;
    		instance = null;
    	}
    	}
    }
}
