/*
 * Moves text files from two old directories into the current text directory once, after the first
 * launch, while showing a blocking wait dialog. A preference flag marks completion; update returns
 * true only when the migration was started, so the caller knows a dialog is up and work is running
 * on the thread pool.
 */
package com.garrenor.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.TextView;

import cn.zalratec.main.R;

public class TextUpdateManager {
	
	private static final String key = "txt_update_flag_new";
	
	public static boolean update(Activity activity) {
		boolean ret = false;
		boolean flag = AppUtils.getValueFromPrefrences(key, false);
		// Skipped on first launch, once the flag is set, or for a null or finishing activity.
		if(!AppUtils.isFirstLaunch(activity) && !flag
				&& activity != null && !activity.isFinishing()) {
			if(FileUtils.isFileExist(FileUtils.getOldTxtDirSecond())
					|| FileUtils.isFileExist(FileUtils.getOldTxtDir())) {
				// Created on the main looper so the background task can dismiss the dialog on the
				// UI thread.
				final Handler handler = new Handler(Looper.getMainLooper());
				final AlertDialog waitDialog = new AlertDialog.Builder(activity).create();
				waitDialog.show();
				waitDialog.setCanceledOnTouchOutside(false);
				// Not cancelable, so the user must wait for the copy to finish.
				waitDialog.setCancelable(false);
				final Window window = waitDialog.getWindow();
				window.setContentView(R.layout.toast_login_style);
				TextView tv = (TextView) window.findViewById(R.id.tv_tip);
				tv.setText(R.string.txt_update_tips);
				ret = true;
				ThreadPoolUtils.execute(new Runnable() {
					
					@Override
					public void run() {
						AppUtils.copy(FileUtils.getOldTxtDir(), FileUtils.getTxtDir(), true);
						AppUtils.copy(FileUtils.getOldTxtDirSecond(), FileUtils.getTxtDir(), true);
						AppUtils.delFolder(FileUtils.getOldTxtDir());
						AppUtils.delFolder(FileUtils.getOldTxtDirSecond());
						// The flag is written only after both copies and deletions, so an
						// interrupted run repeats on a later launch.
						AppUtils.setValueToPrefrences(key, true);
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								try {
									waitDialog.dismiss();
								} catch (Exception e) {
								}
								
							}
						});
						// Runs after the dismiss is posted, so this dataCache copy continues in
						// the background after the dialog closes.
						AppUtils.copy(FileUtils.getOldCommonDir() + "dataCache/"
								, FileUtils.getCommonRootDir() + "dataCache/", true);
					}
				});
			}
		}
		return ret;
	}
}
