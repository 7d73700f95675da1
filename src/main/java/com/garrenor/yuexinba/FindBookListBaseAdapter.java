/*
 * Binds FindBookItem entries into rows showing a colored title line with book name and author, the
 * poster's nickname, avatar, time and brief, plus a send-message area. getView reuses recycled
 * rows through ViewHolder, which looks up each child view on first use and caches it. Tapping the
 * avatar opens the poster's profile, and tapping the send area opens a chat. Both go through
 * SwitchPage with the row's account data.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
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

import java.util.ArrayList;

/**
 * 	找什么书的适配器
 */

public class FindBookListBaseAdapter extends BaseAdapter {
	private ListView listview;
	private ArrayList<FindBookItem> arraylist;
	private Context m_context;
	private LayoutInflater  inflater = null;
	/**
	 * The context is cast to Activity here and in the click handlers, so it must be an Activity.
	 */
	public FindBookListBaseAdapter(ListView listview, ArrayList<FindBookItem> arraylist, Context mcontect) {
		this.listview = listview;
		this.arraylist = arraylist;
		this.m_context = mcontect;
		this.inflater = ((Activity)m_context).getLayoutInflater();
	}

	public int getCount() {
		return arraylist.size();
	}

	public Object getItem(int position) {
		return arraylist.get(position);
	}

	/**
	 * The id is simply the position in the list.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			// Inflated with a null parent. The holder is stored as the tag, so a recycled row
			// skips the view lookups.
			convertView = inflater.inflate(R.layout.list_item_findbook, null);

			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final FindBookItem item = arraylist.get(position);
		final String account = item.getAccount();
		String brief = item.getBrief();
		final String nickname = item.getNickname();
		final String avatar_url = item.getAvatar_url();
		final String avatar = item.getAvatar();
		
		//获得书名与作者
		String book_name = item.getBook_name();
		// An empty name or author shows 未知 in the HTML title, where both values sit inside colored
		// font tags.
		if(book_name.equals("")){
			book_name ="未知";
		}
		String book_author = item.getBook_author();
		if(book_author.equals("")){
			book_author ="未知";
		}
		String str_title = "书名：<font size=\"3\" color=\"#8E388E\">"+book_name+"</font>  作者：<font size=\"3\" color=\"#8E388E\">" +book_author+"</font>";
		viewHolder.getTitle_tv().setText(Html.fromHtml(str_title));
		viewHolder.getTitle_tv().setSelected(true);	
		viewHolder.getDate_tv().setText(AppUtils.ShowTime(item.getTime()));
		viewHolder.getContent_tv().setText("内容简介:"+brief);
		// Rows are recycled, so the send area's visibility and the avatar image are reset on every
		// bind. The checks below may then hide or replace them.
		viewHolder.getLayout_sendmes().setVisibility(View.VISIBLE);
		
		viewHolder.getAvatar_iv().setImageResource(R.drawable.default_person);
		String str_nickname = item.getNickname();
		if(str_nickname.equals("")){
			str_nickname ="吧友";
		}
		viewHolder.getNickname_tv().setText(str_nickname);
		//自己发的消息隐藏发信息的按钮
		if(account.equals(AppUtils.getAccount()) ||account.equals("")){
			viewHolder.getLayout_sendmes().setVisibility(View.INVISIBLE);
		}
		// When avatar is "1", avatar_url holds an index into Config.avatar_icon. An out-of-range
		// index such as -1 falls back to 0, and a non-numeric one leaves the default image in
		// place.
		if(avatar.equals("1")){
			try{
				int avatarID = Integer.parseInt(avatar_url);
				if(avatarID >= Config.avatar_icon.length || avatarID< 0){
					avatarID = 0;
				}
				viewHolder.getAvatar_iv().setImageBitmap(ImageDownLoader.getInstance().loadImage(Config.avatar_icon[avatarID]));
			}catch(NumberFormatException e){
				
			}
		}
		else{
			// Otherwise avatar_url is fetched as an image, with the default picture as the
			// placeholder.
			ImageDownLoader.loadImage(avatar_url,viewHolder.getAvatar_iv(),R.drawable.default_person);
		}
		viewHolder.getAvatar_iv().setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The account is read again when the avatar is tapped. An empty one makes the tap
				// do nothing.
				String account = item.getAccount();
				if(!account.equals("")){
					UserInfo info = new UserInfo();
					info.setAccount(account);
					info.setAvatar(avatar);
					info.setAvatar_url(avatar_url);
					info.setNickname(item.getNickname());
					SwitchPage.gotoPersonInfo((Activity)m_context, info, true);
				}
			}
		});
		viewHolder.getLayout_sendmes().setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Uses the account, nickname and avatar_url captured when the row was bound.
				SwitchPage.gotoChat((Activity)m_context, account,nickname, avatar_url);
			}
		});
		return convertView;
	}
	
	/**
	 * Each getter finds its child view on its first call and caches it, so a recycled row searches
	 * for each view only once.
	 */
	class ViewHolder{
		private TextView nickname_tv;
		private ImageView avatar_iv;
		private TextView title_tv;
		private TextView date_tv;
		private TextView content_tv;
		private LinearLayout layout_sendmes;
		private View baseView;
		public ViewHolder(View convertView){
			this.baseView = convertView;
		}
		public TextView getNickname_tv() {
			if(nickname_tv==null){
				nickname_tv = (TextView)baseView.findViewById(R.id.nickname_tv);
			}
			return nickname_tv;
		}
		public ImageView getAvatar_iv() {
			if(avatar_iv==null){
				avatar_iv = (ImageView)baseView.findViewById(R.id.avatar_iv);
			}
			return avatar_iv;
		}
		public TextView getTitle_tv() {
			if(title_tv==null){
				title_tv = (TextView)baseView.findViewById(R.id.title_tv);
			}
			return title_tv;
		}
		public TextView getDate_tv() {
			if(date_tv==null){
				date_tv = (TextView)baseView.findViewById(R.id.date_tv);
			}
			return date_tv;
		}
		public TextView getContent_tv() {
			if(content_tv==null){
				content_tv = (TextView)baseView.findViewById(R.id.content_tv);
			}
			return content_tv;
		}
		public LinearLayout getLayout_sendmes() {
			if(layout_sendmes==null){
				layout_sendmes = (LinearLayout)baseView.findViewById(R.id.layout_sendmes);
			}
			return layout_sendmes;
		}
	}
}
