/*
 * Binds a list of FileSelectItem entries to rows inflated from list_item_filedialog2, reusing
 * recycled rows through a ViewHolder kept in each row's tag. getView chooses the file icon from
 * the item's type. It shows the selection mark only for type 3, with the checked or unchecked
 * image chosen by the item's state. ViewHolder looks up each child view on first use and keeps it
 * for later binds of the same row.
 */
package com.garrenor.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zalratec.main.R;

import java.util.ArrayList;

public class FileSelectAdapter extends BaseAdapter {

	private ArrayList<FileSelectItem> arraylist=null;
	
	private LayoutInflater inflater;
	
	/**
	 * The context must be an Activity, because it is cast to get the inflater; any other Context
	 * throws ClassCastException. The list is held by reference, so changes to it show after
	 * notifyDataSetChanged.
	 */
	public FileSelectAdapter(ArrayList<FileSelectItem> list,Context context) {
		this.arraylist=list;
		this.inflater=((Activity)context).getLayoutInflater();
	}
	@Override
	public int getCount() {
		return arraylist.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position is caught and yields null, which getView treats as nothing to
		// bind.
		Object obj=null;
		try {
			obj=this.arraylist.get(position);
		} catch (Throwable e) {
		}
		return obj;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder viewHolder;
		if (convertView == null) {
			view=inflater.inflate(R.layout.list_item_filedialog2, null);
			viewHolder=new ViewHolder(view);
			view.setTag(viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag();
		}
		final FileSelectItem item = (FileSelectItem)getItem(position);
		if (item != null) {
			ImageView file_iv = viewHolder.getFile_iv();
			ImageView select_iv = viewHolder.getSelect_iv();
			TextView name_tv = viewHolder.getName_tv();
			TextView type_tv = viewHolder.getType_tv();
			
			// Hidden first because a recycled row may still show the mark from an earlier type 3
			// item; only type 3 turns it back on.
			select_iv.setVisibility(View.INVISIBLE);
			int iType = item.getType();
			// 1: 返回上一级, 2: 文件夹, 3: 文本文件
			if (iType == 1) {
				file_iv.setBackgroundResource(R.drawable.icon_back);
			} else if (iType == 2) {
				file_iv.setBackgroundResource(R.drawable.icon_folder);
			} else if (iType == 3) {
				file_iv.setBackgroundResource(R.drawable.icon_txt);
				select_iv.setVisibility(View.VISIBLE);
			}
			int iState = item.getState();
			// State 1 is checked; any other value shows the unchecked image.
			if (iState == 1) {
				select_iv.setBackgroundResource(R.drawable.ic_privacy_selected);
			} else {
				select_iv.setBackgroundResource(R.drawable.ic_privacy_normal);
			}
			name_tv.setText(item.getName());
			type_tv.setText(item.getTypeName());
		}
		return view;
	}
	
	/**
	 * Caches child views per row so findViewById is not repeated on every bind of a recycled row.
	 */
	class ViewHolder{
		private View baseView;
		private ImageView file_iv;
		private ImageView select_iv;
		private TextView name_tv;
		private TextView type_tv;
		
		public ViewHolder(View view) {
			this.baseView = view;
		}
		
		public ImageView getFile_iv() {
			if (file_iv == null) {
				file_iv = (ImageView)baseView.findViewById(R.id.filedialogitem_img);
			}
			return file_iv;
		}
		
		public ImageView getSelect_iv() {
			if (select_iv == null) {
				select_iv = (ImageView)baseView.findViewById(R.id.select_img);
			}
			return select_iv;
		}
		
		public TextView getName_tv() {
			if (name_tv == null) {
				name_tv = (TextView)baseView.findViewById(R.id.filedialogitem_name);
			}
			return name_tv;
		}
		
		public TextView getType_tv() {
			if (type_tv == null) {
				type_tv = (TextView)baseView.findViewById(R.id.filedialogitem_type);
			}
			return type_tv;
		}
	}
}
