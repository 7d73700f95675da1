/*
 * Settings screen that wires a back control and three rows. The voice row launches an activity of
 * another installed package by explicit component name. The speed and engine rows both call
 * SwitchPage.goTingshuSetting. The back button, its wider container and the hardware back key all
 * finish the screen with the same slide-right transition.
 */
package com.garrenor.yuexinba;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.zalratec.main.R;

import com.garrenor.ui.MyDialogs;

public class TingshuSetting extends SlideActivity{


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_tingshu_setting);
		
		final Button btn_back = (Button)findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new Button.OnClickListener() {
	 		@Override
	 		public void onClick(View v) {
	 			finish();
	 			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	 		}
	 	});
		//点击返回按钮效果范围的扩大
		LinearLayout layout_btn_back = (LinearLayout)findViewById(R.id.layout_btn_back);
		// Clicks on the wider container are forwarded to the button, so both run the same back
		// handling.
		layout_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
		
		
		RelativeLayout layout_voice_set = (RelativeLayout)findViewById(R.id.layout_voice_set);
		RelativeLayout layout_speed_set = (RelativeLayout)findViewById(R.id.layout_speed_set);
		layout_voice_set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Throwable is caught so that a missing target package, where startActivity throws
				// ActivityNotFoundException, ends in a tip dialog instead of a crash.
				try{
					Intent intent = new  Intent();
					ComponentName comp =new    ComponentName("com.iflytek.tts","com.iflytek.tts.Settings");
					intent.setComponent(comp);

					startActivity(intent);
				}
				catch(Throwable e)
				{
					MyDialogs.ShowTipDialog(TingshuSetting.this, 2, "对不起，你手机不支持此设置", 0);
				}
			}
		});
		// The speed row and the engine row below make the same call, so both lead to the same
		// page.
		layout_speed_set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SwitchPage.goTingshuSetting(TingshuSetting.this);
			}
		});
		
		//语音引擎设置
				RelativeLayout layout_engine_set = (RelativeLayout)findViewById(R.id.layout_voice_engine);
				layout_engine_set.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SwitchPage.goTingshuSetting(TingshuSetting.this);
					}
				});
		
	}

	/**
	 * Only the back key is consumed. Returning false for other keys leaves them to default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			result = true;
		} else {
			result = false;
		}
		return result;
	}
}
