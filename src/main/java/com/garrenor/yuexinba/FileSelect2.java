/*
 * Lists .txt files under the external storage root and lets the user add a tapped file to the
 * bookshelf database or remove it, based on the state the list view reports. Each change goes
 * through the DBHelper singleton, shows a tip dialog and sends a shelf-update broadcast. The path
 * label follows the list view's current folder through the refreshPath callback. The search button
 * rescans from the storage root.
 */
package com.garrenor.yuexinba;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import com.garrenor.ui.FileSelectView2;
import com.garrenor.ui.MyDialogs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 文件选择表
 * 文件类型扩展名为txt
 */
public class FileSelect2 extends  SlideActivity{
	private Context mContext;
	private  FileSelectView2 view;
	private TextView path_tv;
	/**
	 * Fetched in onCreate. Every database call below is skipped when it is null, and then no
	 * dialog or broadcast is sent either.
	 */
	private DBHelper helper = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		helper = DBHelper.getInstance();
		setContentView(R.layout.file_select);
		TextView title_tv = (TextView)findViewById(R.id.title_tv);
		title_tv.setText("导入本地图书");
		String path = ""+Environment.getExternalStorageDirectory();
		path_tv = (TextView)findViewById(R.id.path_tv);
		path_tv.setText(path);
		LinearLayout layout =(LinearLayout)findViewById(R.id.layout_root);
		// Given the storage root as its start folder and .txt as the extension filter. It is added
		// to layout_root only after its listener is set.
		view = new FileSelectView2(this, path,".txt");
		view.setCacheColorHint(Color.TRANSPARENT);
		view.setDivider(this.getResources().getDrawable(R.drawable.devider_line));
		view.setDividerHeight(AppUtils.dip2px(this, 1.0F));
		view.setSelector(R.drawable.selector_white_listrow);
		view.setFileSelectListener(new FileSelectView.FileSelectListener(){
			@Override
			public void clickFile(Bundle bundle) {
				// The bundle keys path, name and state come from the list view. State 1 adds the
				// file, state 0 removes it, and any other value does nothing.
				String path = bundle.getString("path");
				String name = bundle.getString("name");
				int state = bundle.getInt("state");
				//书架加入本地书籍
				if(state == 1){
					//添加到书架
					ContentValues values = new ContentValues();
					// A local book row: external is 1, bookid and author are empty, the file path
					// is kept in cover_url, and the reading position starts at 0.
					values.put("external", 1);
					values.put("bookid", "");
					values.put("name", name);
					values.put("author", "");
					values.put("cover_url", path);
					values.put("cur_pos", 0);
					
					// The file size in bytes becomes txtnum. A zero-length file is stored as 1, so
					// the value is never 0.
					int length = (int)(new File(path).length());
					if(length ==0){
						length =1;
					}
					values.put("txtnum", length);
					values.put("update_flag", 0);
					values.put("downloaded", 1);
					 // last_visit is stored as text in yyyy-MM-dd HH:mm:ss form, using the device
					 // clock and default time zone.
					 final SimpleDateFormat sDateFormat    =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
				     	String date    =   sDateFormat.format(new    Date());  
				     
					values.put("last_visit", date);
					if(helper!=null){
						helper.insertShelf(values);
						MyDialogs.ShowTipDialog(mContext, 2, "《"+name+"》添加到书架成功", 0);
						Intent intent = new Intent();
						intent.setAction("com.shelf.action.update.broadcast");
						intent.putExtra("which", 0);
						mContext.sendBroadcast(intent);
					}
				}
				else if(state == 0){
					if(helper!=null){
						// Removal is keyed by the file path, not by name.
						helper.deleteLocalBook(path);
						MyDialogs.ShowTipDialog(mContext, 2, "《"+name+"》从书架移除成功", 0);
						//告诉书架要减去一本书
						Intent intent = new Intent();
						intent.setAction("com.shelf.action.update.broadcast");
						intent.putExtra("which", 0);
						mContext.sendBroadcast(intent);
						
					}
				}
			}

			@Override
			public void refreshPath(String path) {
				path_tv.setText(path);
			}
		});
		layout.addView(view);
		
		TextView tv = new TextView(this);
		layout.addView(tv);
		Button btn = (Button)findViewById(R.id.btn_find);
		btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Rescans from the storage root, not from the folder currently shown.
				view.searchFile(""+Environment.getExternalStorageDirectory());
			}
		});
		
		final Button btn_back = (Button)findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			}
		});
		LinearLayout layout_btn_back = (LinearLayout)findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The whole back area forwards to the button, so both share one finish-and-animate
				// handler.
				btn_back.performClick();
			}});
		
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the same slide-out animation as the title-bar button and consumes the
		// event. Other keys return false without calling super, so they are not handled here.
		boolean b = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			b = true;
		} else {
			b = false;
		}
		return b;
	}
}
