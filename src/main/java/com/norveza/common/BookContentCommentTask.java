/*
 * Submits a reader's comment on a book from the reading screen and reports the server's reply.
 * onPreExecute shows a non-cancelable progress dialog. doInBackground builds the comment URL from
 * the id, the text and the current user's uid, and parses the reply with CommitCommentApp. A reply
 * code of "1" tells the menu view that sending succeeded. The reply message is then shown as a
 * toast, and the dialog is dismissed in the finally block because onPostExecute does nothing.
 */
package com.norveza.common;

import android.app.ProgressDialog;

import cn.zalratec.main.R;

import com.norveza.app.CommitCommentApp;
import com.norveza.beans.MessageInfo;
import com.norveza.beans.UserInfo;
import com.norveza.controller.BookContent;
import com.norveza.refactoring.http.MyTask;
import com.norveza.view.BookContentMenuView;

import java.io.IOException;
import java.util.List;

import org.xml.sax.SAXException;

public class BookContentCommentTask extends MyTask {
	private String id;
	private String content;
	private ProgressDialog pdialog;
	private BookContent context;
	private BookContentMenuView menuView;

	public BookContentCommentTask(BookContent context, String id,
			String content, BookContentMenuView menuView) {
		this.context = context;
		this.id = id;
		this.content = content;
		this.menuView = menuView;
	}

	@Override
	protected void onPreExecute() {
		pdialog = new ProgressDialog(context);
		pdialog.setMessage(context.getString(R.string.bookbag_sync_downloading));
		pdialog.show();
		// The dialog is shown before it is made non-cancelable, so the user can't dismiss it while
		// the request runs.
		pdialog.setCancelable(false);
	}

	@Override
	protected void doInBackground() {
		CommitCommentApp commitCommentApp = new CommitCommentApp();
		try {
			// The uid is read from the UserInfo singleton each time the task runs, so the comment
			// is sent for whoever is logged in at that moment.
			String url = Urls.getCommentURL(id, content, UserInfo.getInstance(
					context).getUid());
			@SuppressWarnings("unchecked")
			List<MessageInfo> list = commitCommentApp.getInfos(context, url,
					commitCommentApp.getHandler());
			// Only the first MessageInfo in the list is used. A null or empty list skips both the
			// callback and the toast.
			if (list != null && list.size() > 0 && list.get(0) != null) {
				MessageInfo msg = (MessageInfo) list.get(0);
				// Putting the literal first avoids a NullPointerException when the reply has no
				// code.
				if (("1").equals(msg.getCode())) {
					if (menuView != null) {
						menuView.sendCommentOK();
					}
				}
				// The server message is shown for both success and failure replies.
				context.showMiddleToast(msg.getMessage());
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A network IOException shows the timeout text, whatever its real cause.
			context.showMsg( context
					.getResources().getString(
							R.string.exception_internet_timeout) );
		} catch (SAXException e) {
			e.printStackTrace();
			// A parse failure is passed to ErrorInfo as code 604, which also reports it and
			// returns the text to show.
			context.showMsg( ErrorInfo
					.getInstance(context).getError(ErrorInfo.Error_Code_604,
							e) );
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			try {
				// The dismiss sits inside its own try so that a failing dismiss cannot replace an
				// exception from the request.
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
