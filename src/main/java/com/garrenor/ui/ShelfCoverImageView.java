/*
 * Builds a book-cover frame from ImageView strips layered inside a RelativeLayout: narrow strips
 * on the left, one on the right, and full-width strips along the top and bottom. Both constructors
 * run init, which adds the children in a fixed order, each pinned to an edge by alignment rules.
 * dip2px turns the dp sizes used for widths and margins into pixels for the current screen
 * density.
 */
package com.garrenor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.zalratec.main.R;

public class ShelfCoverImageView extends RelativeLayout {

	public ShelfCoverImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	public ShelfCoverImageView(Context context) {
		super(context);
		 init(context);
	}
	
	//这些图层组合起来就成一本书的图片
	private void init(Context context){
		
	
		// Children are drawn in the order they are added, so where strips overlap, the later one
		// paints on top.
		ImageView leftView = new ImageView(context);
		leftView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bookshelf_layer_left));
		
		ImageView rightView = new ImageView(context);
		rightView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bookshelf_layer_left));
		
		ImageView leftView2 = new ImageView(context);
		leftView2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bookshelf_layer_left));
		
		ImageView leftMarginView = new ImageView(context);
		leftMarginView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bookshelf_layer_right));
		
		//make width on the fly
		ViewGroup.LayoutParams layoutparams = new ViewGroup.LayoutParams(dip2px(context, 5), LayoutParams.FILL_PARENT);
		leftMarginView.setLayoutParams(layoutparams);
		
		ImageView bottomView = new ImageView(context);
		bottomView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bookshelf_layer_bottom));
		
		// topView uses the same drawable as bottomView.
		ImageView topView = new ImageView(context);
		topView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bookshelf_layer_bottom));
		
		//leftView is anchored to the left of the container.
		RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT
				,LayoutParams.FILL_PARENT);
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addView(leftView, layoutParam);
		
		//leftMarginView is anchored to the left of the container.
		
		RelativeLayout.LayoutParams layoutParam5 = new RelativeLayout.LayoutParams(dip2px(context, 5)
				,LayoutParams.FILL_PARENT);
		layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// layoutParam5 carries no alignment rule, and RelativeLayout puts such a child at the
		// top-left, so this 5 dp strip still sits on the left edge.
		addView(leftMarginView, layoutParam5);
		
		//leftView2 is anchored to the left of the container.
		
		RelativeLayout.LayoutParams layoutParam6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT
				,LayoutParams.FILL_PARENT);
		layoutParam6.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The 4 dp left margin makes leftView2 start 1 dp before the 5 dp strip ends, so it covers
		// the last 1 dp of that strip.
		layoutParam6.setMargins(dip2px(context, 4), 0, 0, 0);
		addView(leftView2, layoutParam6);
		
		
		//rightView is anchored to the right of the container.
		RelativeLayout.LayoutParams layoutParam2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT
				,LayoutParams.FILL_PARENT);
		layoutParam2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(rightView, layoutParam2);
		
		
		//topView is anchored to the top of the container.
		RelativeLayout.LayoutParams layoutParam3 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutParam3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The top and bottom strips are added after all the side strips, so they are drawn over
		// them at the corners.
		addView(topView, layoutParam3);
		
		//bottomView is anchored to the bottom of the container.
		RelativeLayout.LayoutParams layoutParam4 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		layoutParam4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(bottomView, layoutParam4);
		
	}
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public  int dip2px(Context context , float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to nearest: at density 1.5, 5 dp gives 7.5 + 0.5 =
		// 8 px; at density 2.0, 4 dp gives 8.5, which truncates to 8.
		return (int) (dpValue * scale + 0.5f);
	}
	

}
