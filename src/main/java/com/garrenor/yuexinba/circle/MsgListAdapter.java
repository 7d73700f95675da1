/*
 * Builds the rows of a notice list in which each entry names a user who liked or commented on a
 * feed post, with a preview of that post. setMsgList must be called before the list asks for rows,
 * because getCount reads msgList directly. getView reuses rows through a ViewHolder kept in each
 * row's tag. holder.feedUrl records which feed image a row is bound to, so a late download result
 * for a recycled row is dropped. Tapping a row that has a feed opens that feed's detail page.
 */
package com.garrenor.yuexinba.circle;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.data.NewThingsItem;
import com.garrenor.data.UserInfo;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.Config;
import com.garrenor.lib.TimeUtils;
import com.garrenor.ui.SmilesTextView;
import com.garrenor.yuexinba.SwitchPage;

import java.util.ArrayList;

public class MsgListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context mContext;
	/**
	 * Kept by reference rather than copied, so the caller's later changes show up on the next
	 * layout.
	 */
	private ArrayList<CircleMesItem> msgList;
	private ListView listView;
	
	
	public MsgListAdapter(Context context,ListView listView2) {
		this.listView=listView2;
		this.mContext = context;
		// The context must be an Activity; both this cast and the one in the click handler throw
		// ClassCastException otherwise.
		this.inflater = ((Activity) mContext).getLayoutInflater();
	}
	public void setMsgList(ArrayList<CircleMesItem> list) {
		this.msgList = list;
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
		// Ids are the row positions, so they change when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final CircleMesItem item;  
		// Views are inflated and looked up only for a fresh row; a recycled row brings its holder
		// in its tag.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.item_listview_circle_new_msg, null);
			holder = new ViewHolder();
			holder.avatarIv = (ImageView) convertView.findViewById(R.id.iv_avatar);
			holder.nicknameTv = (TextView) convertView.findViewById(R.id.tv_nickname);
			holder.timeTv = (TextView) convertView.findViewById(R.id.tv_time);
			holder.likeIv=(ImageView) convertView.findViewById(R.id.msg_like);
			holder.contentTv=(SmilesTextView) convertView.findViewById(R.id.content);
			holder.feedIv=(ImageView) convertView.findViewById(R.id.feed_content_iv);
			holder.feedTv=(SmilesTextView) convertView.findViewById(R.id.feed_content_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		item = msgList.get(position);
		// A null avatar, or a non-numeric one whose parse throws and is swallowed below, leaves a
		// recycled row showing its previous avatar.
		if(item.avatar!=null)
		{
			// A value starting with http is loaded as a remote image. Any other value is read as
			// an index into Config.avatar_icon: "3" picks entry 3, while "-1" or an index past the
			// end falls back to entry 0.
			if(item.avatar.startsWith("http"))
			{
				ImageDownLoader.loadImage(item.avatar, holder.avatarIv, R.drawable.default_person);
			}
			else
			{
				try{
					int index=Integer.parseInt(item.avatar);
					if(index>=Config.avatar_icon.length||index<0)
						index=0;
					holder.avatarIv.setTag(item.toString());
					holder.avatarIv.setImageBitmap(ImageDownLoader.getInstance().loadImage(Config.avatar_icon[index]));
				}catch(Throwable e)
				{
					
				}
			}
		}
		holder.nicknameTv.setText(item.nickame);
		holder.timeTv.setText(TimeUtils.formatTime(item.time));
		// 1: like, 2: comment
		if(item.msgType==1){
			// Any msgType other than 1 or 2 changes neither view, so a recycled row keeps the
			// visibility it had for its last item.
			holder.likeIv.setVisibility(View.VISIBLE);
			holder.contentTv.setVisibility(View.GONE);
		}
		else if(item.msgType==2)
		{
			holder.likeIv.setVisibility(View.GONE);
			holder.contentTv.setVisibility(View.VISIBLE);
			holder.contentTv.setMultiText(item.content);
		}
		final NewThingsItem feedItem=item.feedItem;
		// This is set before any load starts, and to null when there is no feed. A pending
		// callback from an earlier bind of this row then compares against the current value and
		// discards its bitmap.
		holder.feedUrl=(feedItem!=null)?feedItem.imgUrl:null;
		if(feedItem!=null)
		{
			if(!TextUtils.isEmpty(feedItem.imgUrl))
			{
				holder.feedTv.setVisibility(View.GONE);
				holder.feedIv.setVisibility(View.VISIBLE);
				ImageDownLoader.loadImage(feedItem.imgUrl, holder.feedIv, R.drawable.readbg_01);	
				// Effectively final copy of the holder, so the anonymous listener can reach this
				// row's views.
				final ViewHolder holder2=holder;
				// Any bitmap returned now is applied at once. The listener sets it again if the
				// row still shows this feed, and a null result shows readbg_01.
				Bitmap bitmap=ImageDownLoader.getInstance().downloadImage(feedItem.imgUrl, new ImageDownLoader.OnImageLoaderListener() {
					@Override
					public void onImageLoader(Bitmap bitmap, String url) {
						// The match is made on feedItem.imgUrl against the holder; the url
						// argument is not consulted.
						if(!feedItem.imgUrl.equals(holder2.feedUrl))
							return;
						if(bitmap!=null)
							holder2.feedIv.setImageBitmap(bitmap);
						else
							holder2.feedIv.setImageResource(R.drawable.readbg_01);	
					}
				});
				if(bitmap!=null)
					holder.feedIv.setImageBitmap(bitmap);
				else
					holder.feedIv.setImageResource(R.drawable.readbg_01);	

			}
			else{
				holder.feedTv.setText(feedItem.getContent());
				holder.feedTv.setVisibility(View.VISIBLE);
				holder.feedIv.setVisibility(View.GONE);
			}
			// A new listener is set on every bind, so the captured item and feedItem always match
			// the row's current position.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The UserInfo carries the message item's account, avatar and nickname.
					UserInfo user=new UserInfo();
					user.setAccount(item.account);
					user.setAvatar_url(item.avatar);
					user.setNickname(item.nickame);
					SwitchPage.goFeedDetailActivity((Activity)mContext,feedItem,user);
				}
			});
		}
		else
		{
			// setOnClickListener also marks the view clickable even when passed null, so
			// setClickable(false) must come after it.
			convertView.setOnClickListener(null);
			convertView.setClickable(false);
			holder.feedTv.setVisibility(View.GONE);
			holder.feedIv.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	class ViewHolder {
		public ImageView avatarIv;  
		public TextView nicknameTv;
		public TextView timeTv;
		public TextView feedTv;
		public ImageView feedIv;
		public ImageView likeIv;
		public SmilesTextView contentTv;
		/**
		 * URL of the feed image this row is bound to now, or null; download callbacks read it.
		 */
		public String feedUrl;
	}

}
