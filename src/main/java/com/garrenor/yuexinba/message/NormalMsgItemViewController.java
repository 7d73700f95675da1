/*
 * Shared view binding for text chat rows, used by both the incoming and outgoing controllers. A
 * subclass inflates its layout into view, then calls fillholder to look up the widgets, and calls
 * fillView on each bind to set the time, the text, the send-state indicators and the long-press
 * copy/delete menu. Listeners are attached again on every bind because holders are reused across
 * rows.
 */
package com.garrenor.yuexinba.message;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.MyTextUtils;
import com.garrenor.lib.TimeUtils;
import com.garrenor.ui.RCImageView;
import com.garrenor.ui.SmilesTextView;

public abstract class NormalMsgItemViewController extends ChatItemViewController {

	public NormalMsgItemViewController(Context context,
			Handler mUiHandler) {
		super(context, mUiHandler);
	}
	
	public class NormalMsgholder extends ItemViewHolder {
		public RCImageView userAvatar;
		
		public SmilesTextView conntentTv;
		public ProgressBar uploadingPb;
		public ImageView chattingStateIv;
	}
	
	public void fillholder(NormalMsgholder holder, View convertView) {
		// Checks the controller's view field rather than convertView, so subclasses assign view
		// before calling this, as inflateDetailView does.
		if (holder == null || view == null) {
			return;
		}
		holder.timeTv = (TextView) convertView
				.findViewById(R.id.chatting_time_tv);
		holder.conntentTv = (SmilesTextView) convertView
				.findViewById(R.id.chatting_content_itv);
		holder.userAvatar = (RCImageView) convertView
				.findViewById(R.id.chatting_avatar_iv);
		holder.chattingStateIv = (ImageView) convertView
				.findViewById(R.id.chatting_state_iv);
		holder.uploadingPb = (ProgressBar) convertView.findViewById(R.id.uploading_pb);
	}

	public void fillView(NormalMsgholder holder, final MessageItem data, int position, final View.OnClickListener onItemDeleteListener, final ChatMsgViewAdapter.OnReSendMessage onReSendMessage) {
		holder.timeTv.setText(TimeUtils.FormatChatTime(data.time));
		holder.conntentTv.setLinkHit(true);
		// Type 2 content is rendered as HTML, and every other type goes through the multi-line
		// text renderer.
		if (data.type == 2) {
			holder.conntentTv.setHtmlText(data.content);
		} else {
			holder.conntentTv.setMultiText(data.content);
		}
		holder.conntentTv.setVisibility(View.VISIBLE);
		holder.userAvatar.setColor(context.getResources().getColor(R.color.navpage));
		
		// State 1 hides both indicators, 2 shows the progress bar, and 3 shows a tappable resend
		// icon that passes this item to onReSendMessage. Other states leave the widgets as the
		// recycled holder had them.
		if (data.state == 1) {
			holder.uploadingPb.setVisibility(View.GONE);
			holder.chattingStateIv.setVisibility(View.GONE);
		} else if (data.state == 2) {
			holder.uploadingPb.setVisibility(View.VISIBLE);
			holder.chattingStateIv.setVisibility(View.GONE);
		} else if (data.state == 3) {
			holder.uploadingPb.setVisibility(View.GONE);
			holder.chattingStateIv.setVisibility(View.VISIBLE);
			holder.chattingStateIv.setImageResource(R.drawable.msg_state_failed_resend);
			holder.chattingStateIv.setClickable(true);
			holder.chattingStateIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onReSendMessage != null) {
						onReSendMessage.onReSend(data);
					}
				}
			});
		}
		
		holder.conntentTv.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Requires context to be an Activity whose window holds layout_chatting_root,
				// because the menu is anchored there.
				View middleView = ((Activity)(context)).getWindow().findViewById(R.id.layout_chatting_root);
				String nickname = AppUtils.getNickName();
				// from == 1 marks a received message (ParseManager sets it), so the menu title
				// shows the sender; otherwise it shows the user's own nickname.
				if (data.from == 1) {
					nickname = data.nickname;
				}
				ChatDialogUtils.showListUpMenu(context, middleView, nickname,
						"复制", new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								MyTextUtils.copy(data.content, context);
							}
						}, "删除", new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (onItemDeleteListener != null) {
									onItemDeleteListener.onClick(v);
								}
							}
						}, null, null);
				// Returning true consumes the long press so no click follows it.
				return true;
			}
		});
	}
}
