/*
 * Wraps an AdwoAdView in a FrameLayout, relaying its receive and failure callbacks through a
 * handler to an AdwoViewListener and inferring ad clicks from raw touch events. show is set when
 * an ad arrives and cleared on failure or after one reported click, and a click is only reported
 * while it is true.
 */
package com.garrenor.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sixth.adwoad.AdListener;
import com.sixth.adwoad.AdwoAdView;
import com.sixth.adwoad.ErrorCode;

public class MyAdwoView extends FrameLayout {

	// 设置view显示标志
	private boolean show = false;
	private AdwoAdView adwoview = null;
	private AdwoViewListener listener = null;
	/**
	 * SDK callbacks send 0 on failure and 1 on success so visibility changes and listener calls
	 * happen on the thread that built this view.
	 */
	private Handler handler_onreceive = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0: {
				MyAdwoView.this.setVisibility(View.GONE);
				if (listener != null) {
					listener.onFailedToReceiveAd();
				}
				break;
			}
			case 1: {
				MyAdwoView.this.setVisibility(View.VISIBLE);
				if (listener != null) {
					listener.onReceiveAd();
				}
				break;
			}
			}
		}
	};

	public MyAdwoView(Context context, String Adwo_PID) {
		super(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		try {
			adwoview = new AdwoAdView(context, Adwo_PID, false, 30);
			adwoview.setBannerMatchScreenWidth(true);
			addView(adwoview, layoutParams);
			adwoview.setListener(new AdListener() {

				@Override
				public void onFailedToReceiveAd(View adView, ErrorCode errorCode) {
					show = false;
					handler_onreceive.sendEmptyMessage(0);
					System.out.println("onFailedToReceiveAd:"
							+ errorCode.getErrorString()
							+ errorCode.getErrorCode());
				}

				@Override
				public void onReceiveAd(Object ad) {
					show = true;
					handler_onreceive.sendEmptyMessage(1);
				}

				@Override
				public void onPresentScreen() {
				}

				@Override
				public void onDismissScreen() {

				}
			});
		} catch (Throwable e) {
		}
	}

	public void setAdListener(AdwoViewListener listener) {
		this.listener = listener;
	}

	interface AdwoViewListener {
		void onReceiveAd();

		void onFailedToReceiveAd();

		void onClickAd();
	}

	// 1为允许点击，其他不允许点击
	int state = 0;
	/**
	 * Counts ACTION_MOVE events since the last down; more than 5 turns the gesture from a tap into
	 * a drag.
	 */
	private int moveTime = 0;

	/**
	 * A down arms state, a cancel or the sixth move disarms it, and an up reports onClickAd only
	 * if armed while an ad is shown. Clearing show stops further taps on the same ad from being
	 * reported until onReceiveAd sets it again. Always returns false, so the touch still reaches
	 * the AdwoAdView.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev == null) {
			return false;
		} else {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				state = 1;
				moveTime = 0;
				break;
			case MotionEvent.ACTION_CANCEL:
				state = 0;
				moveTime = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				moveTime++;
				if (moveTime > 5) {
					state = 0;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (show && state == 1) {
					show = false;
					if (listener != null) {
						listener.onClickAd();
					}
				}
				moveTime = 0;
				break;
			}
		}
		return false;
	}
}
