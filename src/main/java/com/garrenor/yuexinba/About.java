/*
 * Shows the about screen, with the app name and version from Config in the title view. The
 * title-bar back button, its surrounding layout and the hardware Back key all close the screen
 * with the same right-slide animation.
 */
package com.garrenor.yuexinba;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.lib.Config;

public class About extends SlideActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, or Android throws when the
		// window is set up.
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉程序标题
		setContentView(R.layout.page_about);
		
		final Button btn_back = (Button)findViewById(R.id.titlebar_btn_back);
		//设置 返回按钮的单击事件
		btn_back.setOnClickListener(new Button.OnClickListener() {
		    public void onClick(View v) {
		    	About.this.finish();
				// The animation is applied right after finish() so that closing slides out to the
				// right.
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		    }
		});
		
		LinearLayout layout_btn_back = (LinearLayout)this.findViewById(R.id.layout_btn_back);
		// Taps on the wider layout area are forwarded to the button, so both targets share one
		// close path.
		layout_btn_back.setOnClickListener(new LinearLayout.OnClickListener(){
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
		
		TextView title_tv = (TextView)findViewById(R.id.title_tv);
		String str_dis = getResources().getString(R.string.app_name)+"(Android)正式版\n版本号："+Config.getVerName();
		title_tv.setText(str_dis);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back is consumed here; any other key returns false without calling the superclass
		// handler.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		}
		return false;
	}

}
