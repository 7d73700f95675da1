/*
 * Feeds an expandable list of recommendation sections from a list of ExpandGroup. Each group's
 * header data comes from getTitleGroup, and its children come from getBookList, cast to
 * RecommendBookInfo. Every lookup is wrapped in a catch-all, so a bad index, a null list or a
 * wrong type gives null or zero instead of throwing. The view binders then skip filling a row
 * whose data is null. The holder classes find their child views on first use and cache them.
 */
package com.garrenor.yuexinba;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.image.utils.ImageDownLoader;

import java.util.ArrayList;

public class RecommendExpandListAdapter extends BaseExpandableListAdapter {
	private LayoutInflater inflater;
	private ExpandableListView listview;
	private ArrayList<ExpandGroup> arraylist;
	
	public RecommendExpandListAdapter(Context context, ExpandableListView listview, ArrayList<ExpandGroup> arraylist){
    	this.listview = listview;
    	this.arraylist = arraylist;
    	inflater = ((Activity) context).getLayoutInflater();
    }

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Any exception yields null. getChildView then leaves the recycled row with whatever it
		// last showed.
		RecommendBookInfo item = null;
		try{
			ExpandGroup expandGroup = arraylist.get(groupPosition);
			item = (RecommendBookInfo) expandGroup.getBookList().get(childPosition);
		}catch(Exception e){}
		return item;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Position within the group, so ids are not stable, which hasStableIds also reports.
		return childPosition;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder;
		if(convertView == null){
			// Child rows are inflated once and then recycled through the ChildViewHolder stored in
			// the tag.
			convertView = inflater.inflate(R.layout.item_list_recommend, null);
			holder = new RecommendExpandListAdapter.ChildViewHolder(convertView);
			convertView.setTag(holder);
		}else{
			holder = (RecommendExpandListAdapter.ChildViewHolder) convertView.getTag();
		}
		
		RecommendBookInfo item = (RecommendBookInfo) getChild(groupPosition, childPosition);
		if(item != null){
			ImageView book_cover_iv = holder.getBook_cover_iv();
			TextView book_name_tv = holder.getBook_name_tv();
			TextView book_info_tv = holder.getBook_info_tv();
			book_name_tv.setText(item.getBookname());
			book_info_tv.setText(item.getBookinfo());
			ImageDownLoader.loadImage(item.getCover_url(), book_cover_iv, R.drawable.bg_book_default);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Any failure, such as an out-of-range group or a null book list, gives zero children, so
		// the group expands to nothing.
		int count = 0;
		try{
			ExpandGroup expandGroup = arraylist.get(groupPosition);
			count = expandGroup.getBookList().size();
		}catch(Exception e){}
		return count;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Any failure gives null, and getGroupView then skips binding the header.
		TitleGroup group = null;
		try{
			ExpandGroup expandGroup = arraylist.get(groupPosition);
			group = expandGroup.getTitleGroup();
		}catch(Exception e){}
		return group;
	}

	@Override
	public int getGroupCount() {
		int count = 0;
		try{
			// A null group list throws NullPointerException here, which is caught and gives zero
			// groups.
			count = arraylist.size();
		}catch(Exception e){}
		return count;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupViewHolder holder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.page_recommend_divider, null);
			holder = new RecommendExpandListAdapter.GroupViewHolder(convertView);
			
			convertView.setTag(holder);
		}else{
			holder = (RecommendExpandListAdapter.GroupViewHolder) convertView.getTag();
		}
		
		TitleGroup titleGroup = (TitleGroup) getGroup(groupPosition);
		if(titleGroup != null){
			// The TitleGroup icon value is applied as a background drawable resource id.
			holder.getIconView().setBackgroundResource(titleGroup.getIconId());
			holder.getTitleView().setText(titleGroup.getTitle());
			holder.getMoreView().setText(titleGroup.getMoreTip());
			// INVISIBLE rather than GONE keeps the title row's layout the same whether or not the
			// "more" area is shown.
			if(titleGroup.isShowMore()){
				holder.getTitleMoreLayout().setVisibility(View.VISIBLE);
			}else{
				holder.getTitleMoreLayout().setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, so they cannot be stable when the data changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets child clicks reach an OnChildClickListener on the list.
		return true;
	}
	
	/**
	 * Wraps a group header view. Each getter runs findViewById only on its first call and returns
	 * the cached view after that.
	 */
	class GroupViewHolder{
		private View baseView;
		private ImageView iconView;
		private TextView titleView;
		private TextView moreView;
		private LinearLayout titleMoreLayout;
		
		public GroupViewHolder(View convertView){
			baseView = convertView;
		}
		
		public ImageView getIconView() {
			if(iconView == null){
				iconView = (ImageView) baseView.findViewById(R.id.item_title_icon);
			}
			return iconView;
		}
		
		public TextView getTitleView() {
			if(titleView == null){
				titleView = (TextView) baseView.findViewById(R.id.item_title_label_textview);
			}
			return titleView;
		}
		
		public TextView getMoreView() {
			if(moreView == null){
				moreView = (TextView) baseView.findViewById(R.id.more);
			}
			return moreView;
		}
		
		public LinearLayout getTitleMoreLayout() {
			if(titleMoreLayout == null){
				titleMoreLayout = (LinearLayout) baseView.findViewById(R.id.item_more_layout);
			}
			return titleMoreLayout;
		}
	}
	
	/**
	 * Wraps a child book row. Its getters look up the cover, name and info views lazily, once per
	 * recycled view.
	 */
	class ChildViewHolder{
		private View baseView;
		private ImageView book_cover_iv;
		private TextView book_name_tv;
		private TextView book_info_tv;
		
		public ChildViewHolder(View convertView){
			baseView = convertView;
		}
		
		public ImageView getBook_cover_iv() {
			if(book_cover_iv == null){
				book_cover_iv = (ImageView) baseView.findViewById(R.id.item_list_book_covert);
			}
			return book_cover_iv;
		}
		
		public TextView getBook_name_tv() {
			if(book_name_tv == null){
				book_name_tv = (TextView) baseView.findViewById(R.id.item_list_book_name);
			}
			return book_name_tv;
		}
		
		public TextView getBook_info_tv() {
			if(book_info_tv == null){
				book_info_tv = (TextView) baseView.findViewById(R.id.item_list_book_info);
			}
			return book_info_tv;
		}
	}

}
