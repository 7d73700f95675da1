/*
 * Abstract base for one chat list row. A subclass inflates its own detail view for a message type
 * and then fills it from a MessageItem, keeping the row in view and its controls in viewHolder.
 * The constructor stores the context and a UI Handler for subclasses, which also share the static
 * avatar helper.
 */
package com.garrenor.yuexinba.message;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.Config;
import com.garrenor.yuexinba.message.ChatMsgViewAdapter.OnReSendMessage;

public abstract class ChatItemViewController
	{
		protected Context context;
		public View view;
		public ItemViewHolder viewHolder;
		protected Handler mUiHandler;

		// 列表项的viewHolder，可以根据需要添加其他的控件
		public class ItemViewHolder
			{
				public TextView timeTv;
				public int viewType;
			}

		// 创建子View并填入数据
		public abstract void inflateDetailView(int type, LayoutInflater mInflater);

		public abstract void fillDataToView(int position, ItemViewHolder holder, MessageItem entity, int type, OnClickListener onClickListener, OnReSendMessage reSendMessage);

		public ChatItemViewController(Context context, Handler mUiHandler)
			{
				this.context = context;
				this.mUiHandler = mUiHandler;
			}

		// 头像填充
		public static void fillAvatarView(ImageView userAvatar, String id)
			{
				// An id starting with "http" is loaded as a URL with default_person as
				// placeholder. Any other id is read as an index into Config.avatar_icon, with
				// out-of-range values falling back to index 0. A non-numeric id throws, the
				// exception is swallowed, and the ImageView stays as it was.
				if (userAvatar != null && id != null)
					{
						if (id.startsWith("http"))
							{
								ImageDownLoader.loadImage(id, userAvatar, R.drawable.default_person);
							}
						else
							{
								int drawableId;
								try
									{
										drawableId = Integer.parseInt(id);
										if (drawableId >= Config.avatar_icon.length || drawableId < 0)
											drawableId = 0;
										drawableId = Config.avatar_icon[drawableId];
										ImageDownLoader.loadImage(drawableId, userAvatar);
									}
								catch (Throwable e)
									{
									}

							}
					}
			}
	}
