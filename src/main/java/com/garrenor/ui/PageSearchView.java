/*
 * Shows seven tappable keyword labels and a refresh button, filled from a list the caller
 * supplies. setKeyWords stores the list and runs init, which looks up the views, colors them,
 * fills them with keywords and slides them in; nothing else works until that call. Each tap on
 * search_more gives the labels new colors and the next seven keywords, then alternates between two
 * slide animations using count. Tapping a label passes its text to the OnSearchClickListener.
 * setText and Sort share str_keywords, and index remembers where the next window of keywords
 * starts.
 */
package com.garrenor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import java.util.ArrayList;
import java.util.Random;

public class PageSearchView extends RelativeLayout implements android.view.View.OnClickListener{
	public interface OnSearchClickListener{
		  void onSearchClick(String keyword);
	}
	/**
	 * Scratch buffer for the current seven keywords; setText overwrites every slot before Sort
	 * reorders them, so these initial values are never shown.
	 */
	private String[] str_keywords ={"1","2","3","4","5","6","7"};
	/**
	 * Ten text colors that setColor walks as a ring, starting from a random slot.
	 */
	int[] colors = new int[]{-65536,-7262994,-16711936,-16777216,-60269,-65281,
			-2448096,-5103070,-12490271,-7649399};
	TextView
		search_t1,
		search_t2,
		search_t3,
		search_t4,
		search_t5,
		search_t6,
		search_t7;
	Button 
		search_more;
	OnSearchClickListener mOnChange;
	/**
	 * Flips between 1 and 0 on each search_more tap to pick the next animation set; it starts at 1
	 * because init has already played setAnimationIn.
	 */
	int count = 1;
	private ArrayList<String>  keywords;
	public PageSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater lay = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated layout becomes a child of this view, which is why the later findViewById
		// calls in Find_and_SetOnClick can find the labels inside it.
		addView(lay.inflate(R.layout.page_search_keyview, null));
	}
	/**
	 * Must be called before the view is shown or tapped, since init is what looks up the seven
	 * labels and the button; calling it again rebinds the views and reshuffles them from the new
	 * list.
	 */
	public void setKeyWords(ArrayList<String> keywords) {
		this.keywords = keywords;
		init();
	}

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return super.onTouchEvent(event);
  }
  
	@Override
	public void onClick(View v) {
		// The id check has to come before the instanceof test: Button is a TextView subclass, so
		// without it the refresh button would send its own caption as a keyword.
		if (v.getId() == R.id.search_more) {
			// New colors and keywords are set before the animation starts, so the labels slide in
			// already showing the next batch.
			startshow();
			if (count == 0) {
				setAnimationIn();
				count = 1;
			} else {
				setAnimationOut();
				count = 0;
			}
		} else if(v instanceof TextView){
			// mOnChange is called without a null check, so a label tap before
			// setOnSearchClickListener throws NullPointerException.
			mOnChange.onSearchClick(((TextView)v).getText().toString());
		}
	}
	/**
	 * Order matters: Find_and_SetOnClick fills the view fields that setColor, setText and
	 * setAnimationIn then use.
	 */
	void init(){
		Find_and_SetOnClick();
		setColor();
		setText();
		setAnimationIn();
	}
	void startshow(){
		setColor();
		setText();
	}
	void Find_and_SetOnClick(){//查找并设置监听
		search_t1 = (TextView) findViewById(R.id.search_t1);
		search_t1.setSelected(true);
		search_t1.setOnClickListener(this);
		search_t2 = (TextView) findViewById(R.id.search_t2);
		search_t2.setSelected(true);
		search_t2.setOnClickListener(this);
		search_t3 = (TextView) findViewById(R.id.search_t3);
		search_t3.setSelected(true);
		search_t3.setOnClickListener(this);
		search_t4 = (TextView) findViewById(R.id.search_t4);
		search_t4.setSelected(true);
		search_t4.setOnClickListener(this);
		search_t5 = (TextView) findViewById(R.id.search_t5);
		search_t5.setSelected(true);
		search_t5.setOnClickListener(this);
		search_t6 = (TextView) findViewById(R.id.search_t6);
		search_t6.setSelected(true);
		search_t6.setOnClickListener(this);
		search_t7 = (TextView) findViewById(R.id.search_t7);
		search_t7.setSelected(true);
		search_t7.setOnClickListener(this);
		search_more = (Button) findViewById(R.id.search_more);
		search_more.setOnClickListener(this);
	}
	void setColor(){
		// The clock-seeded generator picks a start slot dd in 0..9, and each following label takes
		// the next slot, wrapping from 9 to 0. With dd = 8, search_t1 gets colors[8], search_t2
		// colors[9], search_t3 colors[0] and search_t7 colors[4]; seven labels over ten colors
		// means no color repeats within one call.
		Random ran = new Random(System.currentTimeMillis());
		int dd = ran.nextInt(10);
		search_t1.setTextColor(colors[dd]);
		dd++;
		if (dd==10) {dd=0;}
		search_t2.setTextColor(colors[dd]);
		dd++;
		if (dd==10) {dd=0;}
		search_t3.setTextColor(colors[dd]);
		dd++;
		if (dd==10) {dd=0;}
		search_t4.setTextColor(colors[dd]);
		dd++;
		if (dd==10) {dd=0;}
		search_t5.setTextColor(colors[dd]);
		dd++;
		if (dd==10) {dd=0;}
		search_t6.setTextColor(colors[dd]);
		dd++;
		if (dd==10) {dd=0;}
		search_t7.setTextColor(colors[dd]);
	}
	void setText(){
		// index counts windows of seven since the last reset. With 10 keywords, index 0 takes
		// entries 0..6. Index 1 starts at 7 and wraps to take 7, 8, 9, 0, 1, 2, 3. Index 2 gives
		// start 14, which is past the end, so a random start is picked and index drops to 0 before
		// the increment below sets it to 1.
		int start = index*7;
		if (start>=keywords.size()) {
			Random ran = new Random(System.currentTimeMillis());
			// Random.nextInt throws IllegalArgumentException for a bound of 0, so an empty keyword
			// list fails here.
			start = ran.nextInt(keywords.size());
			index=0;
		}
		for (int it = 0; it < 7; it++) {
			// With fewer than seven keywords, the wrap makes the same keyword fill several slots.
			str_keywords[it] = keywords.get(start++);
			if (start==keywords.size()) {
				start=0;//设置下次开始位置
			}
		}
		++index;
		// After sorting, slot 0 holds the shortest keyword and slot 6 the longest; the assignments
		// below put the longest on search_t4 and the shortest on search_t2.
		Sort(str_keywords);//排序
		search_t1.setText(str_keywords[4]);
		search_t7.setText(str_keywords[5]);
		search_t2.setText(str_keywords[0]);
		search_t3.setText(str_keywords[3]);
		search_t5.setText(str_keywords[2]);
		search_t6.setText(str_keywords[1]);
		search_t4.setText(str_keywords[6]);
	}
	/**
	 * In-place swap sort by ascending String length. Keywords of equal length can change their
	 * relative order: for lengths 2, 2, 1 the first pass swaps the 1 to the front and moves the
	 * first 2 to the end.
	 */
	void Sort(String[] str){
		for (int i = 0; i < str.length-1; i++) {
			for(int j =i+1;j<str.length;j++){
				if (str[i].length()>str[j].length()) {
					String temp = str[j];
					str[j] = str[i];
					str[i] = temp;
				}
			}
		}
	}
	/**
	 * Each label starts offset by a multiple of its own width and height (RELATIVE_TO_SELF) and
	 * slides back to its laid-out position over 1000 ms; search_t1, for example, starts three of
	 * its own heights below. search_t4 gets no animation here, so it stays still while the others
	 * move.
	 */
	void setAnimationOut(){
		TranslateAnimation TA1 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0f,TranslateAnimation.RELATIVE_TO_SELF,0.0f,
				TranslateAnimation.RELATIVE_TO_SELF,3f,TranslateAnimation.RELATIVE_TO_SELF,0.0f);
		TA1.setDuration(1000);
		search_t1.startAnimation(TA1);
		
           
		TranslateAnimation TA2 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0.6f,TranslateAnimation.RELATIVE_TO_SELF,0.0f,
				TranslateAnimation.RELATIVE_TO_SELF,2f,TranslateAnimation.RELATIVE_TO_SELF,0.0f);
		TA2.setDuration(1000);
		search_t2.startAnimation(TA2);
            
		TranslateAnimation TA3 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,-1.4f,TranslateAnimation.RELATIVE_TO_SELF,0.0f,
				TranslateAnimation.RELATIVE_TO_SELF,2f,TranslateAnimation.RELATIVE_TO_SELF,0.0f);
		TA3.setDuration(1000);
		search_t3.startAnimation(TA3);
           
		TranslateAnimation TA5 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,1.4f,TranslateAnimation.RELATIVE_TO_SELF,0.0f,
				TranslateAnimation.RELATIVE_TO_SELF,-2f,TranslateAnimation.RELATIVE_TO_SELF,0.0f);
		TA5.setDuration(1000);
		search_t5.startAnimation(TA5);
		
		TranslateAnimation TA6 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,-0.6f,TranslateAnimation.RELATIVE_TO_SELF,0.0f,
				TranslateAnimation.RELATIVE_TO_SELF,-2f,TranslateAnimation.RELATIVE_TO_SELF,0.0f);
		TA6.setDuration(1000);
		search_t6.startAnimation(TA6);
		
		TranslateAnimation TA7 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0.0f,TranslateAnimation.RELATIVE_TO_SELF,0.0f,
				TranslateAnimation.RELATIVE_TO_SELF,-3f,TranslateAnimation.RELATIVE_TO_SELF,0.0f);
		TA7.setDuration(1000);
		search_t7.startAnimation(TA7);
	}
	/**
	 * Same one-second slide back to the resting position as setAnimationOut, but mostly from other
	 * directions; for example, search_t1 drops in from four heights above. This set also moves
	 * search_t4, which starts five heights above.
	 */
	void setAnimationIn(){
		TranslateAnimation TA1 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0f,TranslateAnimation.RELATIVE_TO_SELF,0.0f,
				TranslateAnimation.RELATIVE_TO_SELF,-4f,TranslateAnimation.RELATIVE_TO_SELF,0.0f);
		TA1.setDuration(1000);
		search_t1.startAnimation(TA1);
		TranslateAnimation TA2 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,-1f,TranslateAnimation.RELATIVE_TO_SELF,0.0f,
				TranslateAnimation.RELATIVE_TO_SELF,-2f,TranslateAnimation.RELATIVE_TO_SELF,0.0f);
            TA2.setDuration(1000);
		search_t2.startAnimation(TA2);
		TranslateAnimation TA3 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,1.4f,TranslateAnimation.RELATIVE_TO_SELF,0.0f,
				TranslateAnimation.RELATIVE_TO_SELF,-3f,TranslateAnimation.RELATIVE_TO_SELF,0.0f);
		TA3.setDuration(1000);
		search_t3.startAnimation(TA3);
		TranslateAnimation TA5 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,-2f,TranslateAnimation.RELATIVE_TO_SELF,0.0f,
				TranslateAnimation.RELATIVE_TO_SELF,3f,TranslateAnimation.RELATIVE_TO_SELF,0.0f);
		TranslateAnimation TA4 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0f,TranslateAnimation.RELATIVE_TO_SELF,0.0f,
				TranslateAnimation.RELATIVE_TO_SELF,-5f,TranslateAnimation.RELATIVE_TO_SELF,0.0f);
		TA4.setDuration(1000);
            search_t4.startAnimation(TA4);
		TA5.setDuration(1000);
		search_t5.startAnimation(TA5);
		TranslateAnimation TA6 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,1f,TranslateAnimation.RELATIVE_TO_SELF,0.0f,
				TranslateAnimation.RELATIVE_TO_SELF,2f,TranslateAnimation.RELATIVE_TO_SELF,0.0f);
		TA6.setDuration(1000);
		search_t6.startAnimation(TA6);
		TranslateAnimation TA7 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0f,TranslateAnimation.RELATIVE_TO_SELF,0.0f,
				TranslateAnimation.RELATIVE_TO_SELF,3f,TranslateAnimation.RELATIVE_TO_SELF,0.0f);
            TA7.setDuration(1000);
		search_t7.startAnimation(TA7);
	}
	/**
	 * Read and advanced only by setText; starting at 0 makes the first window begin with the first
	 * keyword.
	 */
	private int index = 0;
	/**
	 * Must be set before any keyword label is tapped; see onClick.
	 */
	public void setOnSearchClickListener(OnSearchClickListener _mOnChange) {
	    mOnChange = _mOnChange;
	}
}
