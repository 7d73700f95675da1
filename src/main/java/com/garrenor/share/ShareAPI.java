/*
 * Base for the platform share classes. It holds the Activity and the four share fields that
 * setShareInfo fills and subclasses read when building requests. It declares the three-outcome
 * listener they report through and offers a wait dialog.
 */
package com.garrenor.share;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import cn.zalratec.main.R;

import com.garrenor.ui.CustomAlertDialog;

public class ShareAPI {

	public interface OnShareListener {
		public void onShareSuccess();
		public void onShareFailed();
		public void onShareCanceled();
	}
	
	protected Activity activity;
	
	public ShareAPI(Activity activity) {
		this.activity = activity;
	}
	
	protected String title;
	protected String summary;
	protected String imgUrl;
	protected String jumpUrl;
	
	public void setShareInfo(String title, String summary, String imgUrl, String jumpUrl){
		this.title = title;
		this.summary = summary;
		this.imgUrl = imgUrl;
		this.jumpUrl = jumpUrl;
	}
	
	private CustomAlertDialog mDialog;
	
	/**
	 * Each call replaces mDialog, so hideWait dismisses only the most recent dialog; the content
	 * view is swapped in after show().
	 */
	protected void showWait() {
		mDialog = new CustomAlertDialog(activity);
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(false);
		Window window = mDialog.getWindow();
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		window.setContentView(R.layout.dlg_wait_layout);		
	}
	
	protected void hideWait(){
		// Any Throwable from dismiss is swallowed, so hideWait never throws.
		try {
			if (mDialog != null) {
				mDialog.dismiss();
			}
		} catch (Throwable e) {
		}
	}
	
}
