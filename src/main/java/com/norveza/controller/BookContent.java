package com.norveza.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.norveza.app.BookContentApp;
import com.norveza.base.ActivityBase;
import com.norveza.beans.BookContentInfo;
import com.norveza.beans.BookContentLineInfo;
import com.norveza.common.BookContentPageModel;
import com.norveza.view.BookContentPageView;

import java.util.List;

/**
 * The engine's reading screen. It holds the laid-out rows of the current, previous and next
 * chapter, the first row on screen (index) and the rows per page (linesNum); the page model draws
 * from them. Opened with the extra "params" (a BookContentInfo).
 */
public class BookContent extends Activity {
	public BookContentPageModel model;
	public BookContentPageView mView;
	public List<BookContentLineInfo> currContent;
	public List<BookContentLineInfo> prevContent;
	public List<BookContentLineInfo> nextContent;
	public int index;
	public int linesNum;
	public BookContentInfo params;
	public BookContentApp app;
	private boolean menuOpen;
	private boolean helpShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		params = (BookContentInfo) getIntent().getSerializableExtra("params");
		mView = new BookContentPageView(this);
		model = new BookContentPageModel(this, mView);
		setContentView(mView);
	}

	public int getLinesNum() {
		return linesNum;
	}

	/** A short toast; safe to call off the UI thread. */
	public void showMsg(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BookContent.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** A toast in the middle of the page; safe to call off the UI thread. */
	public void showMiddleToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(BookContent.this, msg, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	/** Shows the tap-area help for the hand mode only the first time. */
	public void showHelpImage(boolean leftHand) {
		if (!getSharedPreferences("tips", MODE_PRIVATE).getBoolean("helpshown", false)) {
			showHelpImage(true, leftHand);
			getSharedPreferences("tips", MODE_PRIVATE).edit().putBoolean("helpshown", true).commit();
		}
	}

	/** Shows (show true) or hides the tap-area help for the left- or right-hand mode. */
	public void showHelpImage(boolean show, boolean leftHand) {
		helpShown = show;
		mView.postInvalidate();
	}

	/** Settings changed: the page is laid out and drawn again. */
	public void notifyUpdateSettingsChanged() {
		notifyUpdateContentChanged();
	}

	/** The text changed: the current page is drawn again. */
	public void notifyUpdateContentChanged() {
		if (model != null && currContent != null) {
			model.preparePicture(0, 0, true);
		}
		mView.postInvalidate();
	}

	/** Opens (true) or closes the menu. */
	public void doOnOpenMenu(boolean open) {
		menuOpen = open;
	}

	public static void startActivity(Intent intent, Activity activity) {
		ActivityBase.startActivity(intent, activity);
	}
}
