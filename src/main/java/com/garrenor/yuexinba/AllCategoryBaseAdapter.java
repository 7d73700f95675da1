/*
 * Adapts a list of AllCategoryItem into list rows, each showing a category name plus three title
 * and book-name pairs. getView inflates a row only when no recycled view is given. It keeps a
 * ViewHolder in the row's tag so that later binds reuse the holder. The holder looks each TextView
 * up on first use and then caches it. The adapter holds the caller's list itself, so changes the
 * caller makes to that list show up in later getCount and getView calls.
 */
package com.garrenor.yuexinba;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalratec.main.R;

import java.util.ArrayList;

public class AllCategoryBaseAdapter extends BaseAdapter {
	/**
	 * This is the caller's list, not a copy, so its size at call time sets the row count.
	 */
	private ArrayList<AllCategoryItem> arraylist;
	private LayoutInflater inflater;
	
	public AllCategoryBaseAdapter(Context context, ArrayList<AllCategoryItem> arraylist) {
		this.arraylist = arraylist;
		// The context is cast to Activity, so passing any other kind of Context throws
		// ClassCastException here.
		inflater = ((Activity) context).getLayoutInflater();
	}
	
	@Override
	public int getCount() {
		return arraylist.size();
	}

	@Override
	public Object getItem(int pos) {
		return arraylist.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The position doubles as the row id, so ids are not stable if the list is reordered.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A null convertView means no row is available for reuse, so a new row is inflated and its
		// holder is stored in the tag; otherwise the holder saved earlier is taken back from the
		// tag.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_list_allcategory, null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// All seven text fields are set on every call, so a recycled row never shows values left
		// over from the item it last displayed.
		AllCategoryItem category_item = (AllCategoryItem) arraylist.get(pos);
		viewHolder.getCategoryname_tv().setText(category_item.getCategoryName());
		viewHolder.getTitle1_tv().setText(category_item.getTitle1());
		viewHolder.getTitle2_tv().setText(category_item.getTitle2());
		viewHolder.getTitle3_tv().setText(category_item.getTitle3());
		viewHolder.getBookname1_tv().setText(category_item.getBookname1());
		viewHolder.getBookname2_tv().setText(category_item.getBookname2());
		viewHolder.getBookname3_tv().setText(category_item.getBookname3());
		
		return convertView;
	}

	/**
	 * Wraps one inflated row. Each getter runs findViewById only on its first call and returns the
	 * cached TextView after that.
	 */
	class ViewHolder{
		private View baseView;
		private TextView categoryname_tv;
		private TextView title1_tv;
		private TextView title2_tv;
		private TextView title3_tv;
		private TextView bookname1_tv;
		private TextView bookname2_tv;
		private TextView bookname3_tv;
		
		public ViewHolder(View baseView){
			this.baseView = baseView;
		}
		
		public TextView getCategoryname_tv(){
			// A null field means the view has not been looked up yet; once found it is kept for
			// every later bind of this row.
			if(categoryname_tv == null){
				categoryname_tv = (TextView)baseView.findViewById(R.id.category_name);
			}
			return categoryname_tv;
		}
		
		public TextView getTitle1_tv(){
			if(title1_tv == null){
				title1_tv = (TextView)baseView.findViewById(R.id.title1);
			}
			return title1_tv;
		}
		
		public TextView getTitle2_tv(){
			if(title2_tv == null){
				title2_tv = (TextView)baseView.findViewById(R.id.title2);
			}
			return title2_tv;
		}
		
		public TextView getTitle3_tv(){
			if(title3_tv == null){
				title3_tv = (TextView)baseView.findViewById(R.id.title3);
			}
			return title3_tv;
		}
		
		public TextView getBookname1_tv(){
			if(bookname1_tv == null){
				bookname1_tv = (TextView)baseView.findViewById(R.id.bookname1);
			}
			return bookname1_tv;
		}
		
		public TextView getBookname2_tv(){
			if(bookname2_tv == null){
				bookname2_tv = (TextView)baseView.findViewById(R.id.bookname2);
			}
			return bookname2_tv;
		}
		
		public TextView getBookname3_tv(){
			if(bookname3_tv == null){
				bookname3_tv = (TextView)baseView.findViewById(R.id.bookname3);
			}
			return bookname3_tv;
		}
	}
}
