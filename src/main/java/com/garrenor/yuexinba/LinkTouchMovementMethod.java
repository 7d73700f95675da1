/*
 * Handles touches on a TextView so that a nickname span or a URL span inside it acts like a
 * pressable link. On down it finds the span under the finger, marks it pressed and selects its
 * text. On a move off that span it releases it, and on any other action it fires the span's click.
 * The view's tag reports the result: it is set to false on each event and to true only after a URL
 * span was clicked.
 */
package com.garrenor.yuexinba;

import android.graphics.Color;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.lib.ChatUtils;
import com.garrenor.ui.NickNameSpan;

public class LinkTouchMovementMethod extends LinkMovementMethod {
	private NickNameSpan mNickNameSpan;
	private ChatUtils.TextURLSpan mUrlSpan;
	private boolean isTouchTvBg;

	@Override
	public boolean onTouchEvent(TextView textView, Spannable buffer,
			MotionEvent event) {
		// Reset on every event, so true is seen only right after the event that clicked a URL
		// span.
		textView.setTag(false);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mNickNameSpan = getNickNameSpan(textView, buffer, event);
			mUrlSpan = getUrlSpan(textView, buffer, event);
			// A nickname span takes priority when both kinds lie under the touch point.
			if (mNickNameSpan != null) {
				mNickNameSpan.setPressed(true);
				textView.setBackgroundColor(Color.TRANSPARENT);
				Selection.setSelection(buffer,
						buffer.getSpanStart(mNickNameSpan),
						buffer.getSpanEnd(mNickNameSpan));
			} else if (mUrlSpan != null) {
				mUrlSpan.setPressed(true);
				textView.setBackgroundColor(Color.TRANSPARENT);
				Selection.setSelection(buffer,
						buffer.getSpanStart(mUrlSpan),
						buffer.getSpanEnd(mUrlSpan));
			} else {
				// A touch that misses every span gets the selector background only when the
				// constructor enabled it.
				if(isTouchTvBg){
					textView.setBackgroundResource(R.drawable.circle_feed_content_bg_selector);
				}else{
					textView.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			NickNameSpan nameTouchedSpan = getNickNameSpan(textView, buffer,
					event);
			ChatUtils.TextURLSpan urlSpan = getUrlSpan(textView, buffer, event);
			// Leaving the pressed span clears it, so the later up event clicks nothing.
			if (mNickNameSpan != null && nameTouchedSpan != mNickNameSpan) {
				mNickNameSpan.setPressed(false);
				mNickNameSpan = null;
				textView.setBackgroundColor(Color.TRANSPARENT);
				Selection.removeSelection(buffer);
			} else if (mUrlSpan != null && urlSpan != mUrlSpan) {
				mUrlSpan.setPressed(false);
				textView.setBackgroundColor(Color.TRANSPARENT);
				Selection.removeSelection(buffer);
				mUrlSpan = null;
			}
		} else {
			// Covers ACTION_UP and every other action. Only a span still pressed since down gets
			// its onClick.
			if (mNickNameSpan != null) {
				mNickNameSpan.setPressed(false);
				textView.setBackgroundColor(Color.TRANSPARENT);
				Selection.removeSelection(buffer);
				mNickNameSpan.onClick(textView);
				mNickNameSpan = null;
			} else if (mUrlSpan != null) {
				mUrlSpan.setPressed(false);
				textView.setBackgroundColor(Color.TRANSPARENT);
				Selection.removeSelection(buffer);
				mUrlSpan.onClick(textView);
				mUrlSpan = null;
				textView.setTag(true);
			}
		}
		// Every event is consumed, including touches that hit no span.
		return true;
	}

	private NickNameSpan getNickNameSpan(TextView textView, Spannable buffer,
			MotionEvent event) {
		NickNameSpan touchedSpan = null;
		int height = textView.getLineHeight();
		int x = (int) event.getX();
		int y = (int) event.getY();
		x -= textView.getTotalPaddingLeft();
		y -= textView.getTotalPaddingTop();
		x += textView.getScrollX();
		y += textView.getScrollY();
		Layout layout = textView.getLayout();
		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);
		NickNameSpan[] link = buffer.getSpans(off, off, NickNameSpan.class);
		if (link.length > 0) {
			if (y < (line + 1) * height && y > line * height) {
				touchedSpan = link[0];
			}
		}
		return touchedSpan;
	}

	/**
	 * Same hit test as getNickNameSpan, but for TextURLSpan.
	 */
	private ChatUtils.TextURLSpan getUrlSpan(TextView textView, Spannable buffer,
			MotionEvent event) {
		ChatUtils.TextURLSpan touchedSpan = null;
		int height = textView.getLineHeight();
		int x = (int) event.getX();
		int y = (int) event.getY();
		x -= textView.getTotalPaddingLeft();
		y -= textView.getTotalPaddingTop();
		x += textView.getScrollX();
		y += textView.getScrollY();
		Layout layout = textView.getLayout();
		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);
		ChatUtils.TextURLSpan[] link = buffer.getSpans(off, off, ChatUtils.TextURLSpan.class);
		if (link.length > 0) {
			if (y < (line + 1) * height && y > line * height) {
				touchedSpan = link[0];
			}
		}
		return touchedSpan;
	}

	/**
	 * isTouchTvBg decides whether a touch outside any span shows the pressed background selector.
	 */
	public LinkTouchMovementMethod(boolean isTouchTvBg) {
		super();
		this.isTouchTvBg = isTouchTvBg;
	}
}
