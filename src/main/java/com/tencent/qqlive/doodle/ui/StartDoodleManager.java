/*
 * Launches the doodle screen for a bitmap and routes that launch's single outcome back to a
 * caller-supplied listener. startDoodle stores the listener in a static field and hands the bitmap
 * to MasterDoodleActivity through its static OriginalBitmap field. It passes the request code and
 * first action as intent extras. The package-private onDoodleFinish, onDoodleCancel and
 * onDoodleError each notify that listener and then clear it, so a second launch before the first
 * ends replaces the first listener.
 */
package com.tencent.qqlive.doodle.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.Serializable;

public class StartDoodleManager {

	public interface OnDoodleFinishListener {
		public void onDoodleFinish(String imagePath, int requestCode,ReportInfo reportInfo);
		public void onDoodleCancel(int requestCode);
		public void onDoodleError(int requestCode);
	}
	
	public static class ReportInfo implements Serializable{

		private static final long serialVersionUID = 1L;
		
		public String imageURL;
		public String waterMarkURL;
		public String writeContent;
		public boolean hasTextLayer;
		public boolean hasFaceLayer;
		public boolean hasPaintLayer;
		
		/**
		 * True when at least one of the three layer flags is set; the URL and text fields play no
		 * part.
		 */
		public boolean hasDoodled(){
			return hasTextLayer||hasFaceLayer||hasPaintLayer;
		}
	}
	
	private static OnDoodleFinishListener sOnDoodleFinishListener;
	
	public static void startDoodle(Activity attachActivity,Bitmap bitmapToDoodle,int requestCode,int firstAction,OnDoodleFinishListener listener){
		
		sOnDoodleFinishListener = listener;
		
		Intent data = new Intent(attachActivity, MasterDoodleActivity.class);
		
		// The bitmap travels through a static field rather than as an intent extra, so it is never
		// put into the Intent.
		MasterDoodleActivity.OriginalBitmap = bitmapToDoodle;
		
		// The request code goes under DOODLE_PICTURE_PATH_INDEX, not DOODLE_PICTURE_PATH.
		data.putExtra(DOODLE_PICTURE_PATH_INDEX, requestCode);
		data.putExtra(DOODLE_FIRST_ACTION, firstAction);
		
		attachActivity.startActivity(data);
		// Passing 0 for both animation ids turns off the window transition for this launch.
		attachActivity.overridePendingTransition(0, 0);
	}
	
	static void onDoodleFinish(String path,int requestCode,ReportInfo reportInfo){
		
		if(sOnDoodleFinishListener!=null){
			sOnDoodleFinishListener.onDoodleFinish(path,requestCode,reportInfo);
			
		}
		// Clearing after the call drops the caller's listener, so a later callback with no new
		// launch does nothing.
		sOnDoodleFinishListener = null;
	}
	static void onDoodleCancel(int requestCode){
		if(sOnDoodleFinishListener!=null){
			
			sOnDoodleFinishListener.onDoodleCancel(requestCode);
		}
		
		sOnDoodleFinishListener = null;
	}
	static void onDoodleError(int requestCode){
		if(sOnDoodleFinishListener!=null){
			
			sOnDoodleFinishListener.onDoodleError(requestCode);
			
		}
		
		sOnDoodleFinishListener = null;
	}
	
	public static final String DOODLE_PICTURE_PATH = "DOODLE_PICTURE_PATH";
	public static final String DOODLE_PICTURE_PATH_INDEX = "DOODLE_PICTURE_PATH_INDEX";
	public static final String DOODLE_FIRST_ACTION = "DOODLE_FIRST_ACTION";
	
	public static class Action{
		/**
		 * Values for the firstAction argument of startDoodle.
		 */
		public static final int IDEL_ACTION = 0;
		public static final int TEXT_ACTION = 1;
		public static final int FACE_ACTION = 2;
		public static final int PAINT_ACTION = 3;
	}
}
