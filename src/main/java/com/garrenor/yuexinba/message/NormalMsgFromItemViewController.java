/*
 * Binds a received chat message row. It inflates the incoming layout, then adds to the shared
 * NormalMsgItemViewController binding by showing the sender's avatar and opening the sender's
 * profile when it is tapped.
 */
package com.garrenor.yuexinba.message;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import cn.zalratec.main.R;

import com.garrenor.yuexinba.SwitchPage;

public class NormalMsgFromItemViewController extends NormalMsgItemViewController {

	public NormalMsgFromItemViewController(Context context,
			Handler mUiHandler) {
		super(context, mUiHandler);
	}

	@Override
	public void fillDataToView(int viewType, ItemViewHolder holder,
			final MessageItem data, int position, View.OnClickListener onItemDeleteListener,
			ChatMsgViewAdapter.OnReSendMessage onReSendMessage) {
		// Binding is skipped when the recycled holder was built for another view type or data is
		// null, and the cast below relies on that check.
		if (holder.viewType == viewType && data != null) {
			NormalMsgholder normalMsgholder = (NormalMsgholder) holder;
			fillView(normalMsgholder, data, position, onItemDeleteListener, onReSendMessage);
			normalMsgholder.userAvatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The context must be an Activity for this cast.
					SwitchPage.gotoPersonInfo((Activity)context, data.account, data.nickname, data.avatar, false);
				}
			});
			fillAvatarView(normalMsgholder.userAvatar, data.avatar);
		}
	}

	@Override
	public void inflateDetailView(int viewType, LayoutInflater mInflater) {
		this.view = mInflater.inflate(R.layout.chatting_item_from, null);
		NormalMsgholder normalMsgholder = new NormalMsgholder();
		fillholder(normalMsgholder, view);
		normalMsgholder.viewType = viewType;
		this.viewHolder = normalMsgholder;
	}
}
