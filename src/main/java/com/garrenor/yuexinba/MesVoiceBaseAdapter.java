/*
 * Backs a list view with a list of MesVoiceItem and draws each row as the item's name next to an
 * image. The image's background shows whether that item is selected.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalratec.main.R;

import java.util.ArrayList;

public class MesVoiceBaseAdapter extends BaseAdapter{
	/**
	 * Only the reference is stored, so changes the caller makes to this list change what getCount
	 * and getView return.
	 */
	private ArrayList<MesVoiceItem> arraylist;
	private Context mContext;
	
	public MesVoiceBaseAdapter(ArrayList<MesVoiceItem> arraylist, Context context){
		this.arraylist = arraylist;
		mContext = context;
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
		// The id is the row's position, so an item's id changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MesVoiceItem item = arraylist.get(position);
		// A new row is inflated on every call and convertView is not reused. The cast means the
		// context passed to the constructor must be an Activity, or this line throws
		// ClassCastException.
		View v = ((Activity)mContext).getLayoutInflater().inflate(R.layout.item_list_mes_voice, null);
		TextView item_name_tv = (TextView)v.findViewById(R.id.item_name_tv);
		item_name_tv.setText(item.getName());
		ImageView item_selected_iv = (ImageView)v.findViewById(R.id.item_selected_iv);
		// The selected and unselected states use two drawables, set as the background rather than
		// the image source.
		if(item.isSelected()){
			item_selected_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
		}else{
			item_selected_iv.setBackgroundResource(R.drawable.ic_privacy_normal);
		}
		return v;
	}

}
