package com.garrenor.yuexinba.download;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.garrenor.lib.Config;
import com.garrenor.yuexinba.DBHelper;

public class BookDownloadManager {

	/**
	 * Synchronized so concurrent calls cannot interleave their writes to Config.downloadBook. If
	 * no chapters are left, it returns without starting the service; otherwise the book is marked
	 * downloading.
	 */
	public synchronized static void  download(Activity activity,String book_id)
	{
		Cursor c=DBHelper.getInstance().queryBookTxtUnDownload(book_id);
		if(c==null||c.getCount()==0)
		{
			if(c!=null)
				c.close();
			return;
		}
		DBHelper.getInstance().setBookDownloading(book_id);
		DownloadBook book=new DownloadBook(book_id);
		int order;
		String txt_url;
		DownloadBookItem item;
		c.moveToFirst();
		while(!c.isAfterLast())
		{
			order=c.getInt(c.getColumnIndex("txt_order"));
			txt_url=c.getString(c.getColumnIndex("txt_url"));
			// Each pending chapter becomes a PREPARE item with a downloaded size of 0.
			item=new DownloadBookItem();
			item.setBookId(book_id);
			item.setDownloaded_size(0);
			item.setTxtOrder(order);
			item.setTxtUrl(txt_url);
			item.setStatus(DownloadBookItem.DownloadStatus.PREPARE);
			book.addItems(item);
			c.moveToNext();
		}
		// The book reaches the service through static Config.downloadBook, not through the intent.
		// The only extra sent is "which" = 1.
		Config.downloadBook=book;
		Intent intent=new Intent(activity,DownloadService.class);
		intent.putExtra("which", 1);
		activity.startService(intent);
		if(c!=null)
		c.close();
		return;
	}
}
