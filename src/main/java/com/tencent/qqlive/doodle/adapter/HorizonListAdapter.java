/*
 * Shows a horizontal strip of thumbnail images from a list of DoodleImageUtil.FaceImage entries
 * and highlights at most one selected item. The caller sets the selection with setPosition, which
 * redraws only when the value changes. getView then compares each row's index with the stored
 * selection to choose that row's background. Rows are recycled through a Holder kept as the view
 * tag.
 */
package com.tencent.qqlive.doodle.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.zalratec.main.R;

import com.garrenor.yuexinba.YueApplication;
import com.tencent.qqlive.doodle.util.DoodleImageUtil;

import java.util.List;

public class HorizonListAdapter extends BaseAdapter {

	/**
	 * Selection value that means nothing is chosen. List indices start at 0, so no row matches -1
	 * and no row is highlighted.
	 */
	public static final int CANCEL_STATE  = -1;
	private LayoutInflater listContainer;
	private List<? extends DoodleImageUtil.FaceImage> mDataList;
	private int position;
	
	public HorizonListAdapter(Context context, List<? extends DoodleImageUtil.FaceImage> data) {
	    listContainer = LayoutInflater.from(context);
	    this.mDataList = data; 
	    position = CANCEL_STATE;
	}

	
	/**
	 * 设置要选中的位置
	 */
	public void setPosition(int position) {
		// Skipping an equal value avoids a needless refresh of the whole list.
		if(this.position != position) {
			this.position = position;
			notifyDataSetChanged();
		}
	}

	
	/**
	 * 得到选中位置
	 */
	public int getPosition(){
		return position;
	}
	

	/**
	 * 得到数据数目
	 */
	@Override
	public int getCount() {
		return mDataList.size();
	}

	/**
	 * 得到数据
	 */
	@Override
	public Object getItem(int i) {
		return mDataList.get(i);
	}

	/**
	 * 得到item的id
	 */
	@Override
	public long getItemId(int i) {
		return i;
	}

	/**
	 * 使用convertView缓存控件，在getView中不再重复findViewById
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if(convertView ==null)
		{
			convertView = listContainer.inflate(R.layout.stamp_image_layout, parent,false);
			holder = new Holder();
			holder.asyImage = (ImageView)convertView.findViewById(R.id.stamp_image);
			holder.root = convertView.findViewById(R.id.doodle_root_layout);
			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder)convertView.getTag();
		}
		holder.asyImage.setImageResource(mDataList.get(position).thumbImg);
		// The parameter position is the row index and hides the field, so the selection must be
		// read as this.position.
		if(this.position == position){
			holder.root.setBackgroundColor(Color.rgb(18, 18, 18));
		} else {
			// Both branches set the background because a recycled view may still carry the
			// highlight from the row it showed before.
			holder.root.setBackgroundColor(YueApplication.getAppContext().getResources().getColor(android.R.color.transparent));
		}
		return convertView;
	}	
	
	/**
	 * 存储每行中的控件
	 */
	private static class Holder{
		public ImageView asyImage;
		public View root;
	}
}
