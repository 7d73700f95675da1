/*
 * Binds sent image messages. It inflates the outgoing image layout and lets the shared image
 * binding fill in the time, state and picture. It then shows the current user's own avatar from
 * AppUtils rather than one from the message, and opens the user's own profile when the avatar is
 * tapped.
 */
package com.garrenor.yuexinba.message;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import cn.zalratec.main.R;

import com.garrenor.lib.AppUtils;
import com.garrenor.yuexinba.SwitchPage;

public class ImageMsgToItemViewController extends ImageMsgItemViewController {

    public ImageMsgToItemViewController(Context context, Handler mUiHandler) {
        super(context, mUiHandler);
    }

    @Override
    public void fillDataToView(int type, ItemViewHolder holder, final MessageItem data, int position, View.OnClickListener onItemDeleteListener, ChatMsgViewAdapter.OnReSendMessage onReSendMessage) {
        // Skips binding when the holder belongs to another view type or when the message is null.
        if (holder.viewType != type || data == null) {
            return;
        }

        ImageMsgholder holderText = (ImageMsgholder) holder;

        fillView(holderText, data, position, onItemDeleteListener, onReSendMessage);

        holderText.userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SwitchPage.gotoPersonInfo((Activity) context, AppUtils.getAccount(), AppUtils.getNickName(), AppUtils.getAvatarUrl(), false);
            }
        });
        this.fillAvatarView(holderText.userAvatar, AppUtils.getAvatarUrl());
    }

    @Override
    public void inflateDetailView(int type, LayoutInflater inflater) {
        // The view and holder set here are what ChatMsgViewAdapter stores as the row view and
        // passes back at bind time.
        view = inflater.inflate(R.layout.chatting_item_to_image, null);
        ImageMsgholder holder = new ImageMsgholder();
        fillholder(holder, view);
        holder.viewType = type;
        viewHolder = holder;
    }
}
