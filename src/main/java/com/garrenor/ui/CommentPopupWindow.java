/*
 * Shows a small popup beside a feed item, with a like/cancel button and a write button, and
 * forwards taps to a callback supplied on each show. The window and its buttons are built once in
 * the constructor. showPopupWindow swaps in the callback and like label and places the popup to
 * the left of the anchor, vertically centred on it. onClick calls the callback and then dismisses.
 */
package com.garrenor.ui;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import cn.zalratec.main.R;

import com.garrenor.lib.AppUtils;
import com.garrenor.yuexinba.YueApplication;

public class CommentPopupWindow implements View.OnClickListener {

	private PopupWindow mPopupWindow;
	private Button mLikeBtn;
	private Button mWriteBtn;
	/**
	 * Sizes are converted from dp once per instance, through the application context.
	 */
	private int mPopupWinWidth = AppUtils.dip2px(
			YueApplication.getAppContext(), 185);
	private int mPopupWinHeight = AppUtils.dip2px(
			YueApplication.getAppContext(), 37);
	private int mPaddingWidth = AppUtils.dip2px(
			YueApplication.getAppContext(), 10);
	private OnFeedReplyCallBack mReplyCallBack;

	public CommentPopupWindow(Context context) {
		mPopupWindow = new PopupWindow(context);
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.circle_feed_comment_popup, null);
		mPopupWindow.setContentView(contentView);
		mPopupWindow.setWidth(mPopupWinWidth);
		mPopupWindow.setHeight(mPopupWinHeight);
		// Focusable, outside-touchable and with a background drawable, so a touch outside the
		// popup closes it.
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new PaintDrawable());
		mLikeBtn = (Button) contentView.findViewById(R.id.like);
		mLikeBtn.setOnClickListener(this);
		mWriteBtn = (Button) contentView.findViewById(R.id.write);
		mWriteBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.like:
			if (mReplyCallBack != null) {
				mReplyCallBack.onFeedLike();
			}
			// Dismissed even when no callback was given, so a tap always closes the popup.
			dismissPopupWindow();
			break;
		case R.id.write:
			if (mReplyCallBack != null) {
				mReplyCallBack.onFeedReply();
			}
			dismissPopupWindow();
			break;
		}
	}

	public void showPopupWindow(View view, boolean isLike,
			OnFeedReplyCallBack replyCallBack) {
		// Replaced on every show; a null callback is allowed and clicks then only dismiss.
		mReplyCallBack = replyCallBack;
		mLikeBtn.setText(isLike ? R.string.popup_window_cancel
				: R.string.popup_window_like);
		int location[] = new int[2];
		view.getLocationOnScreen(location);
		// Right edge sits one padding left of the anchor: at density 2 the anchor at x 600, width
		// 370 and padding 20 give x 210.
		int x = location[0] - mPopupWindow.getWidth() - mPaddingWidth;
		// Centres vertically: anchor top 400, height 100 and popup height 74 give 400 + 50 − 37 =
		// 413.
		int y = (int) (location[1] + view.getHeight() * 0.5f - mPopupWindow
				.getHeight() * 0.5f);
		mPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
		// The animation style is set after showing, and update() applies it to the open window.
		mPopupWindow.setAnimationStyle(R.style.PopupAnimation);
		mPopupWindow.update();
	}

	public void dismissPopupWindow() {
		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}

	public boolean isShowing() {
		return mPopupWindow.isShowing();
	}

	public static interface OnFeedReplyCallBack {
		void onFeedLike();

		void onFeedReply();
	}
}
