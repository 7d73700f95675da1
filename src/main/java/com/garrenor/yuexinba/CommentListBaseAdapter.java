/*
 * Binds CommentListItem entries to comment rows that show an avatar, a time, the text, and a
 * send-message area that opens a chat with the commenter. An empty nickname is displayed as "吧友"
 * and hides the send-message area, as does a comment written by the current account. The avatar is
 * reset to the default first, then replaced by a built-in icon or a downloaded image.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.data.UserInfo;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.ui.SmilesTextView;

import java.util.ArrayList;

public class CommentListBaseAdapter extends BaseAdapter {

	private Context	m_context;
	private LayoutInflater	inflater	= null;
	private ArrayList<CommentListItem> arraylist;
	private ListView listview;

	// 构造函数,传进来处理好的数据
	public CommentListBaseAdapter(ListView listView, ArrayList<CommentListItem> arraylist, Context mcontect) {
		this.listview = listView;
		this.arraylist = arraylist;
		m_context = mcontect;
		// The context is cast to Activity here, and later for navigation, so it must be given an
		// Activity.
		inflater = ((Activity) m_context).getLayoutInflater();
	}

	@Override
	public int getCount() {
		return arraylist.size();
	}

	@Override
	public Object getItem(int position) {
		return arraylist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder=null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_comment,null);
			viewHolder=new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final CommentListItem item = arraylist.get(position);
		final String account  = item.getAccount();
		final String content = item.getContent();
		String nickname = item.getNickname();
		final String avatar_url = item.getAvatar_url();
		final String avatar = item.getAvatar();

		TextView date_tv=viewHolder.getDate_tv();
		date_tv.setText(AppUtils.ShowTime(item.getDate()));

		// The area is made visible again on every bind because a recycled row may have hidden it
		// for an earlier item.
		viewHolder.getLayout_sendmes().setVisibility(View.VISIBLE);
		if(nickname.equals("")){
			nickname="吧友";
			viewHolder.getLayout_sendmes().setVisibility(View.INVISIBLE);
		}
		if(account.equals(AppUtils.getAccount())){
			viewHolder.getLayout_sendmes().setVisibility(View.INVISIBLE);
		}
		viewHolder.getContent_tv().setMultiText2(nickname+":", content);
		
		// The chat listener captures the substituted nickname, so an empty name opens the chat as
		// "吧友". The profile listener instead reads the item's raw nickname.
		final String nickname_temp =nickname;
		ImageView avatar_iv=viewHolder.getAvatar_iv();
		// The default is set before any branch runs, so an avatar index that fails to parse still
		// leaves a defined image.
		avatar_iv.setImageResource(R.drawable.default_person);
		//设置点击用户头像跳转到资料页
		avatar_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserInfo userInfo=new UserInfo();
				userInfo.setAccount(account);
				userInfo.setAvatar(avatar);
				userInfo.setAvatar_url(avatar_url);
				userInfo.setNickname(item.getNickname());
				SwitchPage.gotoPersonInfo((Activity)m_context, (UserInfo)userInfo,true);
			}});
		// An avatar value of "1" means avatar_url is an index into Config.avatar_icon, and any
		// index outside the table falls back to entry 0.
		if(avatar.equals("1")){//用lib里的图像
			try{
				int avatarID=Integer.parseInt(avatar_url);
				if(avatarID>=Config.avatar_icon.length||avatarID<0)
					avatarID=0;
				Bitmap bitmap=ImageDownLoader.getInstance().loadImage(Config.avatar_icon[avatarID]);
				avatar_iv.setImageBitmap(bitmap);
			}catch(NumberFormatException e){
			}
		}else{
			ImageDownLoader.loadImage(avatar_url, avatar_iv, R.drawable.default_person);
		}
		
		viewHolder.getLayout_sendmes().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SwitchPage.gotoChat((Activity)m_context,account,nickname_temp,avatar_url);
			}});
		return convertView;
	}

	
	class ViewHolder{  
		private View baseView=null;  
		private ImageView avatar_iv=null;  
		private TextView date_tv=null;  
		private SmilesTextView content_tv=null;
		private LinearLayout	layout_sendmes	= null;

		public ViewHolder(View baseView) {  
			this.baseView = baseView;  
		}  

		public ImageView getAvatar_iv() {  
			if(avatar_iv==null)  
				avatar_iv = (ImageView) baseView.findViewById(R.id.iv_avatar);  
			return avatar_iv;  
		}  
		public TextView getDate_tv() {  
			if(date_tv==null)  
				date_tv = (TextView) baseView.findViewById(R.id.tv_date);  
			return date_tv;  
		}
		public SmilesTextView getContent_tv() {  
			if(content_tv==null)  
				content_tv = (SmilesTextView) baseView.findViewById(R.id.tv_content);  
			return content_tv;  
		}
		public LinearLayout getLayout_sendmes() {  
			if(layout_sendmes==null)  
				layout_sendmes=(LinearLayout) baseView.findViewById(R.id.layout_sendmes);
			return layout_sendmes;  
		}

	} 
}
