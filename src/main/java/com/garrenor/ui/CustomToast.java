/*
 * Keeps a custom toast on screen for a chosen time by re-showing it every 800 ms on the main
 * looper, then cancelling it. showTime starts the repeat loop and schedules a hide message;
 * stopToast removes the pending repeat and cancels the toast.
 */
package com.garrenor.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

public class CustomToast {

	private Toast toast=null;
	private Handler handler =null;
	private Context context;
	
	private  Runnable toastThread = new Runnable(){
		public void run(){
			toast.show();
			// Re-posts itself so the short toast is shown again before it fades; only stopToast
			// breaks the loop.
			handler.postDelayed(toastThread, 800);
		}
	};
	/**
	 * Bound to the looper of the constructing thread; any message on it stops the toast.
	 */
	Handler  handler_hide_toast = new Handler() { 
		@Override
		public void handleMessage(Message msg) { 
			super.handleMessage(msg);
		   stopToast();
		}
	};
	public CustomToast(Context context) {
		super();
		this.context = context;
		
		handler = new Handler( this.context.getMainLooper());
		toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
	}
	
	public void setView(View view){
		toast.setView(view);
	}

	public void showTime(int time){
		handler.post(toastThread);
		// Time is in milliseconds: 3000 shows the toast at 0, 800, 1600 and 2400 ms, then stops it
		// at 3000.
		handler_hide_toast.sendEmptyMessageDelayed(0, time);
	}
	public void stopToast(){
		handler.removeCallbacks(toastThread);
		toast.cancel();
	}
}
