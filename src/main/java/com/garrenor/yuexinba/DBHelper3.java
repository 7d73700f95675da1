/*
 * Stores a reader's online chapter list and two lists of web pages, favourites and history, in one
 * SQLite database opened through a process-wide singleton. getInstance builds the helper from the
 * application context and opens a writable database into the static db field, which every query
 * and write uses. If opening fails, db stays null and each data method quietly does nothing or
 * returns null. The chapter lookups and writes, and all deletes, serialize on the shared static
 * lock; the list queries and URL inserts do not. close releases the database and clears the
 * singleton so the next getInstance opens it again.
 */
package com.garrenor.yuexinba;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrenor.yuexinba.MyWebView.WebUrlItem;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class DBHelper3 extends SQLiteOpenHelper{
	
	private static final String DB_NAME="onlinechapter.db";
	private static final String TBL_NAME7="online_chapter";
	private static final String TBL_NAME8="favourite_url";
	private static final String TBL_NAME9="history_url";
	
	/**
	 * One row per chapter of a book; the shown code looks rows up by bookId together with
	 * curChapterId, though the schema does not make that pair unique. pageid records the page
	 * argument given to insertChapters.
	 */
	private static final String CREATE_TBL7="create table "+TBL_NAME7+"(_id integer primary key autoincrement,bookId text,"
			+ "chapterName text,curChapterId text,preChapterId text,nextChapterId text,contentUrl text,"
			+ "pro text,status integer,pageid integer)";
	
	/**
	 * Favourites and history share one layout: url holds the URL-encoded form and time holds
	 * whatever date string the caller passed, which is also the sort key for the list queries.
	 */
	private static final String CREATE_TBL8="create table "+TBL_NAME8+"(_id integer primary key autoincrement,name text,url text,time Smalldatetime)";
	private static final String CREATE_TBL9="create table "+TBL_NAME9+"(_id integer primary key autoincrement,name text,url text,time Smalldatetime)";
	
	/**
	 * Class-wide monitor for the synchronized blocks below; since db is also static, one lock
	 * covers all callers.
	 */
	private static Object lock=new Object();
	private static SQLiteDatabase db;
	private static DBHelper3 instance = null;
	
	/**
	 * Creates the helper and opens the database on the first call only; a failure to open is
	 * swallowed, leaving db null.
	 */
	public static DBHelper3 getInstance(){
		if(instance==null){
			instance=new DBHelper3(YueApplication.getAppContext());
			try{
				db=instance.getWritableDatabase();
			}catch(Exception ee){
				
			}
		}
		return instance;
	}
	
	public DBHelper3(Context context) {
		// Schema version 2; a version-1 file is brought up to date by onUpgrade.
		super(context, DB_NAME, null, 2);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TBL7);
		db.execSQL(CREATE_TBL8);
		db.execSQL(CREATE_TBL9);
	}
	
	/**
	 * Reads at most one row (limit 1 plus the break) for the exact book and chapter, and returns
	 * null when no row matches or db is unavailable; the two id fields come from the arguments,
	 * not from the row.
	 */
	public ChapterItem existChapterItem(String bookId,String chapterId){
		synchronized(lock){
		ChapterItem item=null;
		if(db!=null){
			Cursor c=db.rawQuery("select * from "+TBL_NAME7+" where bookId=? and curChapterId=? limit 1", new String[]{bookId,chapterId});
			if(c.getCount()>0){
				item=new ChapterItem();
				item.setBookId(bookId);
				item.setCurId(chapterId);
				c.moveToFirst();
				while(!c.isAfterLast()){
					item.setChapterName(c.getString(c.getColumnIndex("chapterName")));
					item.setPreId(c.getString(c.getColumnIndex("preChapterId")));
					item.setNextId(c.getString(c.getColumnIndex("nextChapterId")));
					item.setContentUrl(c.getString(c.getColumnIndex("contentUrl")));
					item.setPercent(c.getString(c.getColumnIndex("pro")));
					item.setStatus(c.getInt(c.getColumnIndex("status")));
					break;
				}
			}
			c.close();
		}
		return item;
		}
	}
	
/**
 * Returns the book's first chapter, in curChapterId order, whose pro is at least the given value.
 * Both columns are text, so they are compared as numbers.
 */
public ChapterItem existChapterPro(String bookId,String pro){
	synchronized(lock){
		ChapterItem item=null;
		if(db!=null){
			// Example: with pro values "9.5" and "10", the real casts make 10 the larger, whereas
			// text comparison would put "10" first; likewise curChapterId "12" sorts after "2"
			// rather than before it.
			Cursor c=db.rawQuery("select * from "+TBL_NAME7+" where cast(pro as real)>=cast(? as real) and bookId=? order by cast(curChapterId as integer) limit 1", new String[]{pro,bookId});
			if(c.getCount()>0){
				item=new ChapterItem();
				item.setBookId(bookId);
				c.moveToFirst();
				while(!c.isAfterLast()){
					item.setCurId(c.getString(c.getColumnIndex("curChapterId")));
					item.setChapterName(c.getString(c.getColumnIndex("chapterName")));
					item.setPreId(c.getString(c.getColumnIndex("preChapterId")));
					item.setNextId(c.getString(c.getColumnIndex("nextChapterId")));
					item.setContentUrl(c.getString(c.getColumnIndex("contentUrl")));
					item.setPercent(c.getString(c.getColumnIndex("pro")));
					item.setStatus(c.getInt(c.getColumnIndex("status")));
					break;
				}
			}
			c.close();
		}
		return item;
	}
 }
	
	/**
	 * Changes only the status column of the matching rows; zero matches is not an error, and any
	 * thrown error is swallowed.
	 */
	public void setChapterStatus(String bookid,String chapterId,int status){
		synchronized(lock){
		try{
		if(db!=null){
			ContentValues cv=new ContentValues();
			cv.put("status", status);
			db.update(TBL_NAME7,cv, "bookId=? and curChapterId=?", new String[]{bookid,chapterId});
		}
		}catch(Throwable t){}
		}
	}
	
	/**
	 * Upserts a page of chapters in one transaction. A row already present for bookId and
	 * curChapterId gets its name, neighbour ids and content URL refreshed, while pro, status and
	 * pageid keep their stored values. A new row takes all fields plus the given pageid.
	 */
	public void insertChapters(ArrayList<ChapterItem> data,int pageid){
		if(data==null)
		{
			return;
		}
		synchronized(lock){
		try{
		if(db!=null){
			db.beginTransaction();
			try{
			int length=data.size();
			for(int i=0;i<length;i++){
				ChapterItem item=data.get(i);
				String bookid=item.getBookId();
				String chapterId=item.getCurId();
				String chapterName=item.getChapterName();
				String preChapterId=item.getPreId();
				String nextChapterId=item.getNextId();
				String contentUrl=item.getContentUrl();
				String pencent=item.getPercent();
				int status=item.getStatus();
				
				Cursor c=db.rawQuery("select * from "+TBL_NAME7+" where bookId=? and curChapterId=?",new String[]{bookid,chapterId});
				if(c.getCount()>0){
					ContentValues cv=new ContentValues();
					cv.put("chapterName", chapterName);
					cv.put("preChapterId", preChapterId);
					cv.put("nextChapterId", nextChapterId);
					cv.put("contentUrl", contentUrl);
					db.update(TBL_NAME7, cv, "bookId=? and curChapterId=?",new String[]{bookid,chapterId});
					c.close();
				}else{
					ContentValues cv=new ContentValues();
					cv.put("bookId", bookid);
					cv.put("curChapterId", chapterId);
					cv.put("chapterName", chapterName);
					cv.put("preChapterId", preChapterId);
					cv.put("nextChapterId", nextChapterId);
					cv.put("contentUrl", contentUrl);
					cv.put("pro", pencent);
					cv.put("status",status);
					cv.put("pageid", pageid);
					db.insert(TBL_NAME7, null, cv);
					c.close();	
				}
			}
			// Reached only when every item was processed; an exception skips it, so endTransaction
			// rolls back the whole batch and the outer catch then discards the error.
			db.setTransactionSuccessful();
			}finally{
			db.endTransaction();
			}
		}
		}catch(Exception ex){
			
		}
		}
	}
	
	/**
	 * Returns the chapters stored under this book and page number in the table's natural order, or
	 * null rather than an empty list when there are none.
	 */
	public ArrayList<ChapterItem> queryBookChapters(String bookId,int pageid){
		ArrayList<ChapterItem> list=null;
		if(db!=null){
			Cursor c=db.rawQuery("select * from "+TBL_NAME7+" where bookId=? and pageid=?",new String[]{bookId,pageid+""});
			if(c!=null&&c.getCount()>0){
				list=new ArrayList<ChapterItem>();
				c.moveToFirst();
				while(!c.isAfterLast()){
					ChapterItem item=new ChapterItem();
					item.setBookId(bookId);
					item.setCurId(c.getString(c.getColumnIndex("curChapterId")));
					item.setChapterName(c.getString(c.getColumnIndex("chapterName")));
					item.setPreId(c.getString(c.getColumnIndex("preChapterId")));
					item.setNextId(c.getString(c.getColumnIndex("nextChapterId")));
					item.setContentUrl(c.getString(c.getColumnIndex("contentUrl")));
					item.setPercent(c.getString(c.getColumnIndex("pro")));
					item.setStatus(c.getInt(c.getColumnIndex("status")));
					list.add(item);
					c.moveToNext();
				}
			}
			if(c!=null)
			c.close();
		}
		return list;
	}
	
	/**
	 * Removes every chapter row of the book, across all pages.
	 */
	public void delChapter(String bookid){
		synchronized(lock){
		try{
		if(db!=null){
			db.delete(TBL_NAME7,"bookId=?", new String[]{bookid});
		}
		}catch(Throwable t){}
		}
	}
	
	/**
	 * page is 1-based: page 3 with pagecount 20 gives startindex 40, so LIMIT 40,20 returns the
	 * 41st to 60th newest rows. Returns null when that page is empty.
	 */
	public ArrayList<WebUrlItem> queryFavouriteList(int page,int pagecount){
		ArrayList<WebUrlItem> list=null;
		int startindex=(page-1)*pagecount;
		if(db!=null){
			Cursor c=db.rawQuery("select * from "+TBL_NAME8+" order by time desc limit "+startindex+","+pagecount, null);
			if(c!=null&&c.getCount()>0){
				list=new ArrayList<WebUrlItem>();
				c.moveToFirst();
				while(!c.isAfterLast()){
					WebUrlItem item=new WebUrlItem();
					item.setId(c.getInt(c.getColumnIndex("_id")));
					item.setName(c.getString(c.getColumnIndex("name")));
					// The insert methods store URLs URL-encoded, so they are decoded here before
					// being handed out.
					item.setUrl(URLDecoder.decode(c.getString(c.getColumnIndex("url"))));
					item.setTime(c.getString(c.getColumnIndex("time")));
					list.add(item);
					c.moveToNext();
				}
			}
			if(c!=null)
			c.close();
		}
		return list;
	}
	
	/**
	 * Same paging and decoding as queryFavouriteList, applied to the history table.
	 */
	public ArrayList<WebUrlItem> queryHistoryList(int page,int pagecount){
		ArrayList<WebUrlItem> list=null;
		int startindex=(page-1)*pagecount;
		if(db!=null){
			Cursor c=db.rawQuery("select * from "+TBL_NAME9+" order by time desc limit "+startindex+","+pagecount, null);
			if(c!=null&&c.getCount()>0){
				list=new ArrayList<WebUrlItem>();
				c.moveToFirst();
				while(!c.isAfterLast()){
					WebUrlItem item=new WebUrlItem();
					item.setId(c.getInt(c.getColumnIndex("_id")));
					item.setName(c.getString(c.getColumnIndex("name")));
					item.setUrl(URLDecoder.decode(c.getString(c.getColumnIndex("url"))));
					item.setTime(c.getString(c.getColumnIndex("time")));
					list.add(item);
					c.moveToNext();
				}
			}
			if(c!=null)
				c.close();
		}
		return list;
	}
	
	/**
	 * Matches on the encoded URL, so one row is kept per URL. Revisiting a URL updates its name
	 * and time, which reorders it in the time-descending list, instead of adding a duplicate. A
	 * null url is ignored and errors are swallowed.
	 */
	public void insertHistoryUrl(String name,String url,String date){
		try{
			if(url!=null&&db!=null){
				Cursor c=db.rawQuery("select * from "+TBL_NAME9+" where url=?", new String[]{URLEncoder.encode(url)});
				if(c.getCount()>0){
					ContentValues cv=new ContentValues();
					cv.put("name", name);
					cv.put("time", date);
					db.update(TBL_NAME9, cv, "url=?", new String[]{URLEncoder.encode(url)});
					c.close();
				}
				else{
					ContentValues cv=new ContentValues();
					cv.put("name", name);
					cv.put("url",URLEncoder.encode(url));
					cv.put("time", date);
					db.insert(TBL_NAME9, null, cv);
					c.close();
				}
				
			}
		}catch(Exception ee){
			
		}
	}
	
	/**
	 * Same one-row-per-URL upsert as insertHistoryUrl, applied to the favourites table.
	 */
	public void insertFavouriteUrl(String name,String url,String date){
		try{
		if(url!=null&&db!=null){
			Cursor c=db.rawQuery("select * from "+TBL_NAME8+" where url=?", new String[]{URLEncoder.encode(url)});
			if(c.getCount()>0){
				ContentValues cv=new ContentValues();
				cv.put("name", name);
				cv.put("time", date);
				db.update(TBL_NAME8, cv, "url=?", new String[]{URLEncoder.encode(url)});
				c.close();
			}
			else{
				ContentValues cv=new ContentValues();
				cv.put("name", name);
				cv.put("url",URLEncoder.encode(url));
				cv.put("time", date);
				db.insert(TBL_NAME8, null, cv);
				c.close();
			}
			
		}
		}catch(Exception ee){
			
		}
	}
	
	/**
	 * _id is the row id the list queries put into WebUrlItem.setId, passed back here as a string.
	 */
	public void delFavouriteUrl(String _id){
		synchronized(lock){
		if(db!=null){
			db.delete(TBL_NAME8, "_id=?", new String[]{_id});
		}
		}
	}
	
	public void delHistoryUrl(String _id){
		synchronized(lock){
		if(db!=null){
			db.delete(TBL_NAME9, "_id=?", new String[]{_id});
		}
		}
	}
	
	/**
	 * Deletes history rows whose stored time compares <= the argument under SQLite's ordering, so
	 * time should use the same format as the date strings given to insertHistoryUrl.
	 */
	public void delHistoryTimeUrl(String time){
		synchronized(lock){
		if(db!=null){
			db.delete(TBL_NAME9, "time<=?", new String[]{time});
		}
		}
	}
	
	public void delFavouriteAllUrl(){
		synchronized(lock){
		if(db!=null){
			db.delete(TBL_NAME8, null,null);
		}
		}
	}
	
	public void delHistoryAllUrl(){
		synchronized(lock){
			if(db!=null){
				db.delete(TBL_NAME9, null,null);
			}
		}
	}
	
	/**
	 * Upgrading from version 1 only adds the two URL tables and keeps existing chapter rows; any
	 * other old version changes nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(oldVersion==1){
			db.execSQL(CREATE_TBL8);
			db.execSQL(CREATE_TBL9);
		}
	}
	
	/**
	 * Closes the shared connection and clears both statics so the next getInstance reopens the
	 * file; when db is already null, nothing is reset.
	 */
	@Override
	public void close(){
		if(db!=null){
			if(db.isOpen())
			 db.close();
			db=null;
			instance=null;
		}
	}

}
