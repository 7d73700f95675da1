/*
 * Shows six colour swatches as the backgrounds of newly built RelativeLayouts, and puts a
 * selection marker in the top-right corner of the swatch at the selected index. setPosition moves
 * the selection and asks the list to redraw.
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

/**
 * 用来显示颜色选择器图片的Adapter
 */
public class ColorImageAdapter extends BaseAdapter {
	private Context					mContext;
	/**
	 * This is the selected swatch index; a value outside 0 to 5 marks no swatch.
	 */
	private int	position=0;
	//六种颜色选择背景
	private Integer[]				mImageIds	= {R.drawable.black,R.drawable.grey,R.drawable.red,
			R.drawable.blue,R.drawable.green,R.drawable.yello};

	public ColorImageAdapter(Context c,int position) {
		mContext = c;
		this.position=position;
	}

	@Override
	public int getCount() {
		return mImageIds.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is its own position, so callers get the index of the chosen colour rather than
		// a drawable.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is ignored, so every call builds a new layout and no marker carries over
		// from an earlier selection.
		RelativeLayout layout=new RelativeLayout(mContext);
		layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setBackgroundResource(mImageIds[position]);
		if(this.position==position){
			ImageView select_iv=new ImageView(mContext);
			select_iv.setBackgroundResource(R.drawable.ic_select_bg);
			RelativeLayout.LayoutParams lp =new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layout.addView(select_iv, lp);
		}
		return layout;
	}

	/**
	 * Calling notifyDataSetChanged redraws the grid so the marker moves to the new index.
	 */
	public void setPosition(int position) {
		this.position = position;
		notifyDataSetChanged();
	}

}
