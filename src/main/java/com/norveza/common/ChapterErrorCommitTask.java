/*
 * Reports an error in a book chapter. The constructor builds the report URL from the book and
 * chapter ids, the chapter name and the user's text. doInBackground shows a confirmation toast,
 * fetches the URL with XMLHelper and passes the response to CommitCommentApp.
 */
package com.norveza.common;

import com.norveza.app.CommitCommentApp;
import com.norveza.controller.BookContent;
import com.norveza.refactoring.http.MyTask;

public class ChapterErrorCommitTask extends MyTask {
	private BookContent context;
	private String url;

	public ChapterErrorCommitTask(BookContent context, String bookId,
			String chapterId, String chapterName, String information) {
		this.context = context;
		this.url = Urls.getChapterErrorCommitURL(bookId, chapterId,
				chapterName, information);

	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void doInBackground() {
		// The confirmation appears before the request is made, and it is shown whatever the
		// outcome.
		context.showMiddleToast("报错已提交");
		CommitCommentApp commitCommentApp = new CommitCommentApp();
		try {
			String response = XMLHelper.getUrlStr(url, 0, context);
			// The parsed result is discarded, and every exception is only printed, so the user
			// never sees a failure.
			commitCommentApp.getInfos(context, response,
					commitCommentApp.getHandler());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onPostExecute() {
	}

}
