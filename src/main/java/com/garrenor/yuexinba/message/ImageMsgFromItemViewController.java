/*
 * Binds received image messages. It inflates the incoming image layout and lets the shared image
 * binding fill in the time, state and picture. It then shows the sender's avatar from the message
 * and opens the sender's profile when the avatar is tapped.
 */
package com.garrenor.yuexinba.message;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import cn.zalratec.main.R;

import com.garrenor.yuexinba.SwitchPage;

public class ImageMsgFromItemViewController extends ImageMsgItemViewController {

    public ImageMsgFromItemViewController(Context context, Handler mUiHandler) {
        super(context, mUiHandler);
    }

    @Override
    public void fillDataToView(int type, ItemViewHolder holder, final MessageItem data, int position, View.OnClickListener onItemDeleteListener, ChatMsgViewAdapter.OnReSendMessage onReSendMessage) {
        // Skips binding when the holder was inflated for another view type or when there is no
        // message.
        if (holder.viewType != type || data == null) {
            return;
        }

        ImageMsgholder holderText = (ImageMsgholder) holder;

        fillView(holderText, data, position, onItemDeleteListener, onReSendMessage);

        holderText.userAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs an Activity context, because the cast fails for any other Context.
                SwitchPage.gotoPersonInfo((Activity) context, data.account, data.nickname, data.avatar, false);
            }
        });
        this.fillAvatarView(holderText.userAvatar, data.avatar);
    }

    @Override
    public void inflateDetailView(int type, LayoutInflater inflater) {
        view = inflater.inflate(R.layout.chatting_item_from_image, null);
        ImageMsgholder holder = new ImageMsgholder();
        fillholder(holder, view);
        holder.viewType = type;
        viewHolder = holder;
    }
}
