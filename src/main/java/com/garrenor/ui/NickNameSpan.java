/*
 * A clickable text span for a user's nickname. Clicking passes the stored UserInfo to the
 * callback, and drawing uses a fixed text colour with no underline, plus a highlight background
 * while setPressed(true) is in effect.
 */
package com.garrenor.ui;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.garrenor.data.UserInfo;

public class NickNameSpan extends ClickableSpan {
    private OnNickNameSpanCallBack mCallBack;

    private UserInfo mUserInfo;

    private boolean isPressed;

    public NickNameSpan(UserInfo userInfo, OnNickNameSpanCallBack callBack) {
        this.mUserInfo = userInfo;
        this.mCallBack = callBack;
    }

    public void setPressed(boolean isSelected) {
        isPressed = isSelected;
    }

    public boolean isPressed() {
        return isPressed;
    }

    @Override
    public void onClick(View widget) {
        if (null != mCallBack) {
            mCallBack.onClick(mUserInfo);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(Color.parseColor("#FF1C65A8"));
        ds.setUnderlineText(false);
        // A bgColor of 0 draws no background, so clearing the pressed state removes the highlight
        // on the next redraw.
        if (isPressed) {
            ds.bgColor = Color.parseColor("#FFC6C6C6");
        } else {
            ds.bgColor = 0;
        }
    }

    public interface OnNickNameSpanCallBack {
        void onClick(UserInfo userInfo);
    }
}
