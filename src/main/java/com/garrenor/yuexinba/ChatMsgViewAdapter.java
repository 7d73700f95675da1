/*
 * Binds a list of ChatMsg objects to chat rows, inflating each message's own layout resource into
 * a LinearLayout wrapper and caching the row's child views in a ViewHolder. Rows fall into two
 * view types: 1 for messages laid out with chatting_item_to and 0 for any other layout. The holder
 * records the type it was built for, and a row is filled only when that type matches the message.
 * Each avatar comes either from the built-in icon table or from a URL, and tapping it opens the
 * profile of the local or the remote account. Outgoing messages also show a send state: a spinner,
 * a failed icon that broadcasts a resend request, or nothing.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.Config;
import com.garrenor.ui.RCImageView;
import com.garrenor.ui.SmilesTextView;

import java.util.ArrayList;

public class ChatMsgViewAdapter extends BaseAdapter {
	private LayoutInflater	inflater		= null;
	private ArrayList<ChatMsg> msgList		= null;
	private Context			context			= null;
	private ListView		listView		= null;
	/**
	 * These two accounts are used only by the avatar click listener: myAccount for own messages,
	 * toAccount for the chat partner's.
	 */
	private String myAccount;
	private String toAccount;

	public ChatMsgViewAdapter(Context ctx, ListView listview,
			ArrayList<ChatMsg> msgList,String toAccount,String MyAccount) {
		context = ctx;
		this.msgList = msgList;
		this.listView = listview;
		this.toAccount=toAccount;
		this.myAccount=MyAccount;

		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Together with isEnabled, this returns false for every row, so the list never treats a row as
	 * clickable or selectable; only the avatar and state icons inside a row react to taps.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public int getCount() {
		return msgList.size();
	}

	@Override
	public Object getItem(int position) {
		return msgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * For example, a message whose layout is chatting_item_to gives 1, and any other layout gives
	 * 0. The value must stay below getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = 0;
		if (msgList.get(position).getLayoutID() == R.layout.chatting_item_to) {
			type = 1;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;  
		try {
			ChatMsg msg = msgList.get(position);
			int itemlayout = msg.getLayoutID();
			// A fresh row wraps the inflated message layout in a LinearLayout, and its holder
			// remembers the view type so that later reuse can be checked.
			if (convertView == null) {
				convertView = new LinearLayout(context);
				inflater.inflate(itemlayout, (LinearLayout) convertView, true);
				viewHolder = new ViewHolder(convertView);
				viewHolder.setLayoutId(getItemViewType(position));
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// A recycled row built for the other layout type is returned unchanged instead of
			// being filled with views it may not contain.
			if (viewHolder.getLayoutId() == getItemViewType(position)) {
				TextView chatting_tm_tv = viewHolder.getChatting_tm_tv();
				chatting_tm_tv.setText(msg.getTime());

				SmilesTextView chatting_conntent_tv = viewHolder.getChatting_conntent_tv();
				chatting_conntent_tv.setLinkHit(true);
				chatting_conntent_tv.setMultiText(msg.getContent());

				RCImageView user_img_iv = viewHolder.getUser_img_iv();
				// The frame colour is set on every bind because recycled rows keep their earlier
				// state.
				user_img_iv.setColor(context.getResources().getColor(R.color.navpage));

				int avatar = msg.getAvatar();
				String user_imgUrl = msg.getImgUrl();
				// An avatar value of 1 means imgUrl holds an index into Config.avatar_icon. For
				// example, "3" selects entry 3, an index of 12 with a shorter table or -1 falls
				// back to 0, and a non-numeric string throws and leaves the view's current image.
				if (avatar == 1) {
					user_img_iv.setTag(user_imgUrl+position);
					try {
						int avatarID = Integer.parseInt(user_imgUrl);
						if (avatarID >= Config.avatar_icon.length || avatarID < 0)
							avatarID = 0;
						Bitmap bitmap=ImageDownLoader.getInstance().loadImage(Config.avatar_icon[avatarID]);
						user_img_iv.setImageBitmap(bitmap);
					} catch (NumberFormatException e) {
					}
				} else {
					ImageDownLoader.loadImage(user_imgUrl, user_img_iv, 0);
				}

				// A value of 1 marks the user's own message, and both the click target and the
				// status widgets below depend on it.
				final int to_or_from= msg.getTo_or_from();
				//设置点击用户头像跳转到资料页 from表示自己的信息，to表示聊天对象；
				user_img_iv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String account=null;
						if(to_or_from==1){
							account=myAccount;
						}else{
							account=toAccount;
						}
						// The context is cast to Activity here, so the adapter must be created
						// with an Activity.
						SwitchPage.gotoPersonInfo((Activity) context, account,"",false);
					}
				});
				if(to_or_from==1 ){
					ImageView chatting_state_iv =  viewHolder.getChatting_state_iv();
					ProgressBar uploading_pb= viewHolder.getUploading_pb();
					// State 1 means the message is still sending: the spinner is shown and the
					// status icon is hidden.
					if (msg.getState() == 1) {
						chatting_state_iv.setVisibility(View.GONE);
						uploading_pb.setVisibility(View.VISIBLE);
					} else if (msg.getState() == 2) {
						uploading_pb.setVisibility(View.GONE);
						chatting_state_iv.setImageResource(R.drawable.msg_state_failed_resend);
						chatting_state_iv.setVisibility(View.VISIBLE);
						// Position and content are copied at bind time, so the resend broadcast
						// carries the values this row had when it was drawn.
						final int pos=position;
						final String mes=msg.getContent();
						chatting_state_iv.setClickable(true);
						chatting_state_iv.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								Intent intent=new Intent();  
								intent.setAction("com.chat.action.resend.broadcast");
								// Setting the package restricts delivery of the broadcast to
								// receivers inside this app.
								intent.setPackage(context.getPackageName());
								intent.putExtra("pos", pos);
								intent.putExtra("mes", mes);
								context.sendBroadcast(intent);
							}});
					} else if (msg.getState() == 3) {
						uploading_pb.setVisibility(View.GONE);
						chatting_state_iv.setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {
			// Any failure while binding is printed, and the row is returned with whatever was set
			// before the failure.
			System.out.println(e.toString());
		}
		return convertView;
	}

	/**
	 * Each getter looks up its child view on first use and caches it for later binds. layoutId
	 * holds the getItemViewType value, not a layout resource, and stays -1 until set.
	 */
	class ViewHolder{  
		private View baseView=null;  
		private TextView chatting_tm_tv = null;
		private SmilesTextView chatting_conntent_tv = null;
		private RCImageView user_img_iv = null;
		private ImageView chatting_state_iv =null;
		private ProgressBar uploading_pb = null;
		private int layoutId=-1;
		public ViewHolder(View baseView) {
			this.baseView = baseView;
		}  

		public TextView getChatting_tm_tv() {  
			if(chatting_tm_tv==null)  
				chatting_tm_tv = (TextView) baseView.findViewById(R.id.chatting_time_tv);  
			return chatting_tm_tv;  
		}
		public SmilesTextView getChatting_conntent_tv() {  
			if(chatting_conntent_tv==null)  
				chatting_conntent_tv = (SmilesTextView) baseView.findViewById(R.id.chatting_content_itv);  
			return chatting_conntent_tv;  
		}
		public RCImageView getUser_img_iv() {  
			if(user_img_iv==null)  
				user_img_iv = (RCImageView)baseView. findViewById(R.id.chatting_avatar_iv);  
			return user_img_iv;
		}
		public ImageView getChatting_state_iv() {  
			if(chatting_state_iv==null)  
				chatting_state_iv = (ImageView)baseView. findViewById(R.id.chatting_state_iv);  
			return chatting_state_iv;
		}
		public ProgressBar getUploading_pb() {  
			if(uploading_pb==null)  
				uploading_pb = (ProgressBar)baseView. findViewById(R.id.uploading_pb);  
			return uploading_pb;
		}
		public int getLayoutId() {
			return layoutId;
		}
		public void setLayoutId(int layoutId) {
			this.layoutId = layoutId;
		}

	}  
}
