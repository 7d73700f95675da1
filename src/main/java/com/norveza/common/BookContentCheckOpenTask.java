/*
 * Asks the server whether one book is still available and reports the answer to a listener.
 * onPreExecute shows a wait dialog that cannot be cancelled. doInBackground fetches and parses the
 * state for bookid through BookUpdateApp, keeps the first BookMarkInfo and dismisses the dialog.
 * onPostExecute then passes info and err to the listener.
 */
package com.norveza.common;

import android.app.ProgressDialog;

import cn.zalratec.main.R;

import com.norveza.app.BookUpdateApp;
import com.norveza.beans.BookMarkInfo;
import com.norveza.controller.BookContent;
import com.norveza.refactoring.http.MyTask;

import java.io.IOException;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * 检测书是否下线的异步任务
 */
public class BookContentCheckOpenTask extends MyTask {

	public interface OnFinishListener
	{
		/**
		 * info is null when nothing was parsed. err is set only for I/O or XML failures, so other
		 * exceptions leave both null.
		 */
		public void onFinish(BookMarkInfo info, String err);
	}
	
	private OnFinishListener listener;
	private BookContent context;
	private ProgressDialog pdialog;
	private String bookid;
	private BookMarkInfo info;
	private String err;
	
	public BookContentCheckOpenTask(BookContent context, String bookid, OnFinishListener listener)
	{
		this.context = context;
		this.bookid = bookid;
		this.listener = listener;
	}

	@Override
	protected void doInBackground() {
		BookUpdateApp app = new BookUpdateApp();
		try 
		{
			String url = Urls.getBookOpenStateURL(bookid);
			List list = app.getInfos(context,
					url, app.getHandler());
			// Only the first parsed element is used; a null or empty list, or a null first
			// element, leaves info null.
			if (null != list && list.size() > 0 && null != list.get(0)) {
				info = (BookMarkInfo) list.get(0);
			} 
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			err = context.getResources().getString(R.string.mybook_get_error);
		} 
		catch (SAXException e) 
		{
			e.printStackTrace();
			err = context.getResources().getString(R.string.xml_parse_error_604);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			// If the dialog was never created, the exception is printed and ignored.
			pdialog.dismiss();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	@Override
	protected void onPostExecute() {
		// listener must be non-null; it is called even when both values are null.
		listener.onFinish(info, err);
	}

	@Override
	protected void onPreExecute() {
		pdialog = new ProgressDialog(context);
		pdialog.setMessage(context.getString(R.string.wait));
		pdialog.show();
		pdialog.setCancelable(false);
		pdialog.setCanceledOnTouchOutside(false);
	}

}
