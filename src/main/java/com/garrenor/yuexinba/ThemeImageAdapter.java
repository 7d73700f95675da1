/*
 * Supplies one tile per reading-background drawable to an AbsListView and overlays a check image
 * at the top-right of the tile whose index equals the stored selection. setPosition changes the
 * selection and calls notifyDataSetChanged so the view asks for its tiles again.
 */
package com.garrenor.yuexinba;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.zalratec.main.R;

public class ThemeImageAdapter extends BaseAdapter{
	/**
	 * Array order defines every index that getView and the stored selection use.
	 */
	private Integer[] mImageIds = {
			R.drawable.readbg_001,
			
			R.drawable.readbg_01,
			
			R.drawable.readbg_02,
			
			R.drawable.readbg_03,
			
			R.drawable.readbg_04,

			R.drawable.readbg_05,
			
			R.drawable.readbg_06,
			
			R.drawable.readbg_07,
	};
	private Context mContext;
	private int position;
	

	public ThemeImageAdapter(Context c,int pos) {
		mContext = c;
		position = pos;
	}

	public int getCount() {
		return mImageIds.length;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A new layout is built on every call. If setting the background throws OutOfMemoryError, the
	 * tile is still returned without a background, and it keeps the check mark when it is
	 * selected.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		RelativeLayout layout = new RelativeLayout(mContext.getApplicationContext());

		
		try{			
			android.widget.AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layout.setLayoutParams(lp);
			
			layout.setBackgroundResource(mImageIds[position]);
		} catch(OutOfMemoryError e){//内存不足时回收内存
			System.gc();  
		}
		// Compares the field, not the parameter of the same name.
		if(this.position == position){
			ImageView select_iv = new ImageView(mContext.getApplicationContext());
			select_iv.setBackgroundResource(R.drawable.ic_select_bg);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layout.addView(select_iv,lp);
		}
		
		return layout;
	}
	public void setPosition(int position){
		this.position = position;
		this.notifyDataSetChanged();
	}
}
