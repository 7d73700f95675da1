/*
 * Shows the public Downloads directory as a browsable file list and routes each tapped file: a
 * path ending in ".txt" opens in BookRead, and any other path goes to the system file manager. A
 * FileSelectView is built in code and added to layout_root. Its listener keeps path_tv showing the
 * directory the list is currently in. Leaving through the title-bar back button, the layout around
 * it or the hardware back key finishes the activity with the same right-slide animation.
 */
package com.garrenor.yuexinba.MyWebView;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.lib.AppUtils;
import com.garrenor.ui.FileSelectView;
import com.garrenor.yuexinba.BookRead;
import com.garrenor.yuexinba.SlideActivity;
import com.garrenor.yuexinba.SwitchPage;

/**
 * 文件目录浏览
 */
public class DownloadScan extends SlideActivity {

	private TextView title_tv,path_tv;
	private FileSelectView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because Android throws if a
		// window feature is requested after content is set, so these two calls cannot be swapped.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.file_select);
		String rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
		title_tv = (TextView) findViewById(R.id.title_tv);
		title_tv.setText("下载文件查看");
		path_tv = (TextView) findViewById(R.id.path_tv);
		path_tv.setText(rootPath);
		LinearLayout layout =  (LinearLayout) findViewById(R.id.layout_root);
		view = new FileSelectView(this, rootPath, ".txt",true);
		// A cache colour hint of 0 is transparent, so the list does not paint a solid colour over
		// the layout background while scrolling.
		view.setCacheColorHint(0);
		view.setDivider(getResources().getDrawable(R.drawable.devider_line));
		view.setDividerHeight(AppUtils.dip2px(this, 1));
		view.setSelector(R.drawable.selector_white_listrow);
		view.setFileSelectListener(new FileSelectView.FileSelectListener() {
			@Override
			public void clickFile(Bundle bundle) {
				final String path = bundle.getString("path");
				String name = bundle.getString("name");
				// The test is case-sensitive on the full path, so a file named "notes.TXT" does
				// not match and goes to the system file manager instead of BookRead.
				if(path.endsWith(".txt")){
					final Intent intent = new Intent();
					intent.setClass(DownloadScan.this, BookRead.class);
					intent.putExtra("route", 7);
					intent.putExtra("path", path);
					intent.putExtra("name", name);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				}else{
					SwitchPage.gotoSysFileManager(DownloadScan.this, path);
				}
			}
			@Override
			public void refreshPath(String path) {
				path_tv.setText(path);
			}
		});
		layout.addView(view);
		Button btn_find = (Button)findViewById(R.id.btn_find);
		// INVISIBLE rather than GONE keeps the unused find button's space in the shared
		// file_select layout, so the title bar arrangement does not shift.
		btn_find.setVisibility(View.INVISIBLE);
		final Button btn_back = (Button) findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in,  R.anim.push_right_out);
			}
		});
		LinearLayout layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
		// The wider layout around the back button forwards its taps to the button, so both share
		// one finish-and-animate path.
		layout_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only KEYCODE_BACK is handled and reported as consumed; any other key returns false
		// without calling super.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.push_right_in,  R.anim.push_right_out);
			result = true;
			break;
		}
		return result;
	}
	
}
