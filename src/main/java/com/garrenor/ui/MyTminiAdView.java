/*
 * A frame layout that holds a TminiViewListener and, while the show flag is set, reports the next
 * intercepted touch as one ad click and clears the flag; it never intercepts, so children still
 * receive every touch.
 */
package com.garrenor.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MyTminiAdView extends FrameLayout
{
	private boolean show = false;
	
	private TminiViewListener listener = null;
	
	public MyTminiAdView(Activity context)
	{
		super(context);
			
		LayoutParams lp = new FrameLayout.LayoutParams(
		    android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void setAdListener(TminiViewListener listener)
	{
		this.listener = listener;
	}
		
	@Override  
	public boolean onInterceptTouchEvent(MotionEvent ev){
		
	   if(show){
		   show = false;
		   
		   if(null != listener)
		   {
			  listener.onClickAd();
		   }
		   
		  return false;
	   }
	    return false;
	}
	
	interface TminiViewListener 
	{
		void onFailedToReceiveAd();
		
		void onReceiveAd();
		
		void onClickAd();
	}
}
