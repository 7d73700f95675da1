/*
 * Binds an outgoing chat message row. It inflates the outgoing layout and uses the signed-in
 * user's account, nickname and avatar from AppUtils, not the message's own fields, for the avatar
 * image and for the profile opened on tap.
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

public class NormalMsgToItemViewController extends NormalMsgItemViewController {

	public NormalMsgToItemViewController(Context context,
			Handler mUiHandler) {
		super(context, mUiHandler);
	}

	@Override
	public void fillDataToView(int viewType, ItemViewHolder holder,
			final MessageItem data, int position, View.OnClickListener onItemDeleteListener,
			ChatMsgViewAdapter.OnReSendMessage onReSendMessage) {
		// Only a holder built for this view type is cast and filled, and a null message leaves the
		// row as it was.
		if (holder.viewType == viewType && data != null) {
			NormalMsgholder normalMsgholder = (NormalMsgholder) holder;
			fillView(normalMsgholder, data, position, onItemDeleteListener, onReSendMessage);
			normalMsgholder.userAvatar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SwitchPage.gotoPersonInfo((Activity)context, AppUtils.getAccount(), AppUtils.getNickName(), AppUtils.getAvatarUrl(), false);
				}
			});
			fillAvatarView(normalMsgholder.userAvatar, AppUtils.getAvatarUrl());
		}
	}

	@Override
	public void inflateDetailView(int viewType, LayoutInflater mInflater) {
		// view is set before fillholder, which returns early when it is null.
		this.view = mInflater.inflate(R.layout.chatting_item_to, null);
		NormalMsgholder normalMsgholder = new NormalMsgholder();
		fillholder(normalMsgholder, view);
		normalMsgholder.viewType = viewType;
		this.viewHolder = normalMsgholder;
	}
}
