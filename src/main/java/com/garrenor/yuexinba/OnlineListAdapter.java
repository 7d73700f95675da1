/*
 * Binds a list of UserInfo to rows of list_item_online for a ListView, reusing row views through a
 * ViewHolder stored as each row's tag. It reads the list object passed to the constructor on each
 * call, so appending to that list and calling notifyDataSetChanged shows the new rows. Each row
 * shows nickname, motto, an avatar from a built-in icon table or a download, a sex icon, and a
 * line of location and login time.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.data.UserInfo;
import com.garrenor.image.utils.ImageDownLoader;
import com.garrenor.lib.Config;
import com.garrenor.lib.TimeUtils;
import com.garrenor.ui.RCImageView;

import java.util.ArrayList;

public class OnlineListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<UserInfo> arraylist;
	private ListView listview;
	private LayoutInflater inflater;

	public OnlineListAdapter(Context context, ListView listview,
			ArrayList<UserInfo> arraylist) {
		this.context = context;
		this.listview = listview;
		this.arraylist = arraylist;
		this.inflater = ((Activity) context).getLayoutInflater();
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
		// The row id is just its position, so ids are not stable if items are inserted earlier in
		// the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//更新listview某条记录使用，
		ViewHolder holder;
		// A row is inflated and its child views looked up only when no recycled view is offered;
		// recycled rows reuse the holder from their tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_online, null);
			holder = new ViewHolder();
			holder.avatar_iv = (RCImageView) convertView
					.findViewById(R.id.iv_avatar);
			
			holder.motto_tv = (TextView) convertView
					.findViewById(R.id.tv_motto);
			
			holder.nickname_tv = (TextView) convertView
					.findViewById(R.id.tv_nickname);
			
			holder.sextIv =(ImageView) convertView.findViewById(R.id.sexy_iv);
			
			holder.extraInfoTv =(TextView) convertView.findViewById(R.id.tv_extra_info);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		UserInfo user = this.arraylist.get(position);
		holder.nickname_tv.setText(user.getNickname());
		holder.motto_tv.setText(user.getMotto());
		holder.avatar_iv.setColor(context.getResources().getColor(R.color.mywhite));
		String avatar_path = user.getAvatar_url();

		// Avatar flag "1" means avatar_url holds an index into Config.avatar_icon: an out-of-range
		// index such as 7 in a 5-entry table becomes 0, and non-numeric text gives default_person.
		if (user.getAvatar().equals("1")) {
			try 
			{	
				int avatar_id = Integer.parseInt(avatar_path);
				if(avatar_id>=Config.avatar_icon.length || avatar_id<0)
				{
					avatar_id =0;	
				}
				holder.avatar_iv.setImageBitmap(ImageDownLoader.getInstance().loadImage(Config.avatar_icon[avatar_id]));

			} 
			catch(NumberFormatException e)
			{
				holder.avatar_iv.setImageBitmap
				(ImageDownLoader.getInstance().loadImage
						(R.drawable.default_person));
			}			
			
		} else {
			// Any other flag treats avatar_url as an image address loaded into the view, with
			// default_person as placeholder.
			ImageDownLoader.loadImage(avatar_path, holder.avatar_iv,
					R.drawable.default_person);
		}
		
		// "1".equals also accepts null, so only the value "1" gives the male icon and anything
		// else, null included, gives the female one.
		if("1".equals(user.getSexy())){
			holder.sextIv.setImageBitmap(ImageDownLoader.getInstance().loadImage(R.drawable.ic_sex_male));
		}
		else{
			holder.sextIv.setImageBitmap(ImageDownLoader.getInstance().loadImage(R.drawable.ic_sex_female));
		}
		
		String time = TimeUtils.formatTime(user.getLoginTime());
		String location = user.getLocation();
		String extraInfo = "";
		
		// Server users show only their location; for others, location "A" and time "T" give "A  |
		// T", only a time gives " T", and neither leaves the line empty.
		if (user.isServer()) {
			extraInfo = location;
		} else {
			if (!TextUtils.isEmpty(location)) {
				extraInfo = location;
			}
			if (!TextUtils.isEmpty(time)) {
				if (!TextUtils.isEmpty(extraInfo)) {
					extraInfo += ("  |  " + time);
				} else {
					extraInfo = " " + time;
				}
			}
		}
		holder.extraInfoTv.setText(extraInfo);
		
		return convertView;
	}

	/**
	 * Caches a row's child views so getView does not call findViewById again for recycled rows.
	 */
	class ViewHolder {
		RCImageView avatar_iv;
		TextView nickname_tv;
		TextView motto_tv;
		ImageView sextIv;
		TextView extraInfoTv;
	}
}
