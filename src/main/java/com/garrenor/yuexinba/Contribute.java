/*
 * Lets the user contribute a paper, either by picking a file through FileSelect or by opening
 * WritePaper to write one. When a picked file comes back, a confirm popup appears. Confirming
 * opens a progress dialog and starts two things: a worker thread that uploads the file, and a
 * main-thread handler that redraws the upload percentage every 100 ms. The upload thread posts a
 * state code to a second handler, which closes the dialog and shows a tip. The shared flag
 * upload_close ends the polling loop and makes a result that arrives after onDestroy be ignored.
 */
package com.garrenor.yuexinba;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.lib.UploadUtil;
import com.garrenor.ui.MyDialogs;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Contribute extends SlideActivity {
	/**
	 * Request code used when starting FileSelect; onActivityResult acts only when the same code
	 * comes back.
	 */
	private final static int ROUTE1 = 1;
	private Context mContext;
	private AlertDialog dlg_upload;
	private TextView top_tv;
	private ProgressBar progressBar;
	/**
	 * Set to false when an upload is confirmed, and set to true by the result handler or
	 * onDestroy; while true, progress polling stops and result messages are dropped.
	 */
	private boolean upload_close = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		mContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contribute);
		
		// A single dialog is built once and reused for every upload; its custom content is
		// attached only after show() in the confirm handler.
		dlg_upload = new AlertDialog.Builder(mContext).create();
		final Button btn_back=(Button)findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
				overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			}
		});
		LinearLayout layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
	    layout_btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps on the wider layout around the back button are forwarded to it, so both
				// close the screen with the same slide animation.
				btn_back.performClick();
			}
	    });
	    Button btn_contribute1 = (Button)findViewById(R.id.btn_contribute1);
	    btn_contribute1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
                Intent intent = new Intent();
                // The picked file comes back as "path" and "name" extras, which onActivityResult
                // reads under ROUTE1.
                intent.putExtra("which", 1);
                intent.setClass(mContext, FileSelect.class);    	//读取txt文件路由
                startActivityForResult(intent, ROUTE1);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}	    	
	    });
	    Button btn_contribute2 = (Button)findViewById(R.id.btn_contribute2);
	    btn_contribute2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(mContext, WritePaper.class);
                startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
	    });
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or any other request code does nothing.
		if (resultCode==RESULT_OK) {
			switch (requestCode) {
            case ROUTE1:
		    // Any exception while building the popup, such as null result data, is caught, and no
		    // popup is shown.
		    try {
		    	Bundle b = data.getExtras(); //data为B中回传的Intent
		    	final String path = b.getString("path");
		    	final String name = b.getString("name");		    	
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.dialog_confirm, null);
				WindowManager windowmanager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics outMetrics = new DisplayMetrics();  
				windowmanager.getDefaultDisplay().getMetrics(outMetrics);  
				int width = outMetrics.widthPixels;
				int view_height = AppUtils.dip2px(mContext, 180);
				// The popup is the screen width minus 20 px wide and 180 dp tall; for example, a
				// 1080 px wide screen gives a 1060 px popup.
				final PopupWindow dropdown_menu = new PopupWindow(view, width - 20, view_height);
				dropdown_menu.setOutsideTouchable(true);
				dropdown_menu.setFocusable(true);
				// A background drawable is set so that outside touches can dismiss the focusable
				// popup.
				dropdown_menu.setBackgroundDrawable(new BitmapDrawable()); 
				dropdown_menu.setAnimationStyle(-1);
			    dropdown_menu.showAtLocation((View) findViewById(R.id.layout_root), Gravity.CENTER, 0, 0);
			    TextView title_tv = (TextView) view.findViewById(R.id.dialog_title_tv);
			    TextView content_tv = (TextView) view.findViewById(R.id.dialog_content_tv);
			    title_tv.setText("提示");
			    content_tv.setText("确认将\""+name+"\"进行投稿吗？");
			    Button retry_ok_btn = (Button) view.findViewById(R.id.btn_ok);
			    retry_ok_btn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The flag is reset before polling starts, because a previous upload's
						// result left it true.
						upload_close = false;
						dropdown_menu.dismiss();
						
						dlg_upload.show();
						// The dialog is shown before its window content is replaced, and top_tv
						// and progressBar are taken from that new content for both handlers to
						// update.
						dlg_upload.setCanceledOnTouchOutside(false);
						Window window = dlg_upload.getWindow();
				        window.setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
				        window.setContentView(R.layout.dialog_style4);
				        top_tv = (TextView)window.findViewById(R.id.tv_top);
				        top_tv.setText("上传中...");
				        progressBar = (ProgressBar) window.findViewById(R.id.progress_bar);
				        progressBar.setMax(100);
					    handler_update_uploaddlg.sendEmptyMessage(0);
					    //执行上报
					    ThreadPoolUtils.execute(new Runnable() {
					    	
							@Override
							public void run() {
								String str_url = Config.REQUEST_URL + "db2/paperupload.php";
								String result = UploadUtil.uploadFile(new File(path),
										str_url, AppUtils.getAccount());
								// State is 1 when errCode is 0, and 2 when errCode is 1. A null
								// response, any other errCode, or JSON that fails to parse leaves
								// it at -1.
								int state = -1;
								if (result == null)
								    state = -1;
								else {
									try {
										JSONObject jsonObj = new JSONObject(result);
										int errCode = jsonObj.getInt("errCode");
										if (errCode == 0)
											state = 1;
										else if (errCode == 1)
											state = 2;
										else
											state = -1;
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								Bundle b = new Bundle();
								b.putInt("state", state);
								Message msg = new Message();
								msg.setData(b);
								// The state goes through the main-thread handler, because the
								// worker thread must not touch the dialog.
								handler_upload_result.sendMessage(msg);
							}
					    });					    
					}
			    });
			    Button retry_ok_cancel = (Button) view.findViewById(R.id.btn_cancel);
			    retry_ok_cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dropdown_menu.dismiss();
					}
			    });
		    } catch (Exception e) {}
		}
	}
	}
	
	/**
	 * Created as a field on the main thread, so each message runs there. It reads the sent
	 * percentage into the title and bar, then reposts itself after 100 ms until upload_close
	 * becomes true.
	 */
	private Handler handler_update_uploaddlg = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (!upload_close) {
				top_tv.setText("上传中..."+"("+UploadUtil.getSendedPercentage()+"%)"); 
			    progressBar.setProgress(UploadUtil.getSendedPercentage());
			    handler_update_uploaddlg.sendEmptyMessageDelayed(0, 100);
			}
		}
	};
	
	/**
	 * Runs once per upload on the main thread. If the activity was already destroyed it returns
	 * without touching views; otherwise it closes the dialog, stops polling and picks the tip text
	 * from the state.
	 */
	private Handler handler_upload_result = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (upload_close)
				return;
			dlg_upload.dismiss();
			upload_close = true;
			int state = msg.getData().getInt("state");
			String str_tip;
			if (state == 1)
				str_tip = "投稿成功了/smile52。如果你投个稿通过审核的话，我们会通知你的。谢谢你的投稿";
			else if (state == 2)
				str_tip = "投稿失败了。文件太大了，确认文件大小不能超过2M";
			else {
				str_tip = "投稿失败了/smile05。你再试试吧！";
			}
			MyDialogs.ShowTipDialog(mContext, 2, str_tip, 1);
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key closes the screen with the slide-out animation and consumes the event;
		// every other key returns false without calling super.
		boolean isOver=false;
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			isOver=true;
		}
		return isOver;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any running progress loop and makes a late upload result be ignored.
		upload_close = true;
	}
}
