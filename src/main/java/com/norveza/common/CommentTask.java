/*
 * Posts a comment on a book or on a book list and inserts the new comment into the screen that
 * sent it. The type picks which URL is used. On a reply code of "1", a BbsInfo is built from the
 * escaped text, the user's nickname and a time, and handed to the host screen's refresh method.
 * The host is found by instanceof checks on the stored activity. The server message, or an error
 * text, is shown through ActivityBase or FragmentActivityBase, and the progress dialog is
 * dismissed in finally.
 */
package com.norveza.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.Html;

import cn.zalratec.main.R;

import com.norveza.app.CommitCommentApp;
import com.norveza.base.ActivityBase;
import com.norveza.base.FragmentActivityBase;
import com.norveza.beans.BbsInfo;
import com.norveza.beans.MessageInfo;
import com.norveza.beans.UserInfo;
import com.norveza.controller.Book;
import com.norveza.controller.BookComment;
import com.norveza.controller.BookContent;
import com.norveza.controller.BookListComment;
import com.norveza.refactoring.http.MyTask;
import com.norveza.view.BookContentFuncs;
import com.norveza.view.SearchTextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.xml.sax.SAXException;

public class CommentTask extends MyTask {
	/**
	 * Any type value other than this one selects the book-list URL.
	 */
	public static final int ACTION_BOOK_COMMMENT = 0;
	public static final int ACTION_BOOKLIST_COMMMENT = 1;

	private int type;
	private String id;
	private String content;
	private ProgressDialog pdialog;
	private Activity context;

	/**
	 * There are two constructors so that both base activity types can be accepted. Both store the
	 * activity as a plain Activity.
	 */
	public CommentTask(ActivityBase context, String id, String content, int type) {
		this.context = context;
		this.id = id;
		this.content = content;
		this.type = type;
	}

	public CommentTask(FragmentActivityBase context, String id, String content, int type) {
		this.context = context;
		this.id = id;
		this.content = content;
		this.type = type;
	}

	@Override
	protected void onPreExecute() {
		pdialog = new ProgressDialog(context);
		pdialog.setMessage("提交中，请稍候..");
		pdialog.show();
	}

	@Override
	protected void doInBackground() {

		CommitCommentApp commitCommentApp = new CommitCommentApp();
		try {
			String url = type == ACTION_BOOK_COMMMENT ? Urls.getCommentURL(id,
					content, UserInfo.getInstance(context).getUid()) : Urls
					.getBookListCommentURL(id, content, UserInfo.getInstance(
							context).getUid());
			@SuppressWarnings("unchecked")
			List<MessageInfo> list = commitCommentApp.getInfos(context, url,
					commitCommentApp.getHandler());
			
			// Only the first reply entry counts. An empty or null list does nothing beyond
			// dismissing the dialog.
			if ( list != null && list.size() > 0 && list.get(0) != null ) {
				MessageInfo msgs = list.get(0);
				if ("1".equals(msgs.getCode()) ) {
					BbsInfo bi = new BbsInfo();
					// Angle brackets are turned into the 《》 book-title marks before Html.fromHtml
					// runs, so user text can't form tags. For example, "<abc>" becomes "《abc》".
					bi.setHtmlContent( Html.fromHtml(SearchTextView
							.transStr( content.replace('<', '《')
									.replace('>', '》') )));
					bi.setUserName( UserInfo.getInstance(context)
							.getNickname() );

					if ( context instanceof Book) {
						// Book and BookContent get the time as epoch seconds in a string, for
						// example 12345678 ms becomes "12345". BookListComment gets an already
						// formatted "MM-dd HH:mm" text.
						bi.setUserTime( System.currentTimeMillis() / 1000 + "" );
						((BookComment)((Book)context).getAdapter().getItem(((Book)context).getAdapter().getCount()-1)).refreshBbs(bi);
					} else if ( context instanceof BookListComment ) {
						bi.setUserTime( new SimpleDateFormat("MM-dd HH:mm")
								.format( new Date() ) );
						((BookListComment) context).refreshBbs(bi);
					} else if ( context instanceof BookContent ) {
						bi.setUserTime( System.currentTimeMillis() / 1000 + "" );
						// If the menu view or its fragment is not there, the refresh is skipped
						// without any sign.
						try {
							((BookContentFuncs) ((BookContent) context)
									.findViewById(R.id.bookcontent_menuview))
									.getFragment().refreshBbs(bi);
						} catch (Exception e) {
						}
					}
				}
				// The message is shown whether or not the code was "1", so failures reach the user
				// as the server's own text.
				if ( context instanceof ActivityBase ) {
					((ActivityBase)context).showMsg(msgs.getMessage());
				} else if ( context instanceof FragmentActivityBase ) {
					((FragmentActivityBase)context).showMsg(msgs.getMessage());
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A host that is neither base type gets no message, though the stack trace is still
			// printed.
			if ( context instanceof ActivityBase ) {
				((ActivityBase)context).showMsg( context.getResources().getString(
						R.string.exception_internet_timeout) );
			} else if ( context instanceof FragmentActivityBase ) {
				((FragmentActivityBase)context).showMsg( context.getResources().getString(
						R.string.exception_internet_timeout) );
			}
		} catch (SAXException e) {
			e.printStackTrace();
			if ( context instanceof ActivityBase ) {
				((ActivityBase)context).showMsg( ErrorInfo
						.getInstance(context).getError(ErrorInfo.Error_Code_604,
								e) );
			} else if ( context instanceof FragmentActivityBase ) {
				((FragmentActivityBase)context).showMsg( ErrorInfo
						.getInstance(context).getError(ErrorInfo.Error_Code_604,
								e) );
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// The dialog is always dismissed here, because onPostExecute is empty.
				pdialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	@Override
	protected void onPostExecute() {
	}

}
