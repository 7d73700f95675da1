/*
 * Screen where a user types feedback and sends it to the server. On send, empty text only shows a
 * tip. Otherwise a wait dialog appears and a pooled thread posts the account and text, then
 * reports a state code through a Message to handler_result. The handler dismisses the dialog,
 * shows a success or failure tip, and clears the input on success. The title-bar back button, its
 * surrounding layout and the Back key all finish with the same slide-out animation.
 */
package com.garrenor.yuexinba;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalratec.main.R;

import com.garrenor.lib.AppUtils;
import com.garrenor.lib.Config;
import com.garrenor.lib.HttpRequest;
import com.garrenor.lib.ThreadPoolUtils;
import com.garrenor.ui.MyDialogs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Feedback extends SlideActivity {
	private Context mContext;
	private AlertDialog wait_dlg;
	private EditText edit_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Created once and reused for every send; the click handler shows it and handler_result
		// dismisses it.
		wait_dlg = new AlertDialog.Builder(this).create();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_feedback);
		final Button btn_back = (Button) findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		// Widens the tap area: a click on the layout is forwarded to the back button.
		LinearLayout layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
		edit_content = (EditText) findViewById(R.id.edit_content);
		Button btn_send = (Button) findViewById(R.id.btn_commit);
		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String str_send = edit_content.getText().toString();
				if (str_send.equals("")) {
					MyDialogs.ShowTipDialog(mContext, 2, "亲，你还没有输入意见呢/smile27", 0);
				} else {
					wait_dlg.show();
					// Tapping outside cannot dismiss the wait dialog, so it stays until
					// handler_result runs.
					wait_dlg.setCanceledOnTouchOutside(false);
					Window window = wait_dlg.getWindow();
					window.setContentView(R.layout.toast_login_style);
					TextView tv_tip = (TextView) window.findViewById(R.id.tv_tip);
					tv_tip.setText("正在发送中，请稍候...");
					ThreadPoolUtils.execute(new Runnable(){
						@Override
						public void run(){
							Map<String, String> map = new HashMap<String, String>();
							map.put("account", AppUtils.getAccount());
							map.put("content", str_send);
							String postUrl = Config.REQUEST_URL + "db2/feedback.php";
							// State codes read by handler_result: 1 means errCode 0, 2 means the
							// request helper returned "failed", and 3 means a non-zero errCode or
							// a response that is not valid JSON. The initial 0 is overwritten on
							// every path that reaches sendMessage.
							int state = 0;
							try {
								String responseStr = HttpRequest.sendPOSTRequestStr(postUrl, map, 10);
								if (!responseStr.equals("failed")) {
									JSONObject obj_response = new JSONObject(responseStr);
									int errCode = obj_response.getInt("errCode");
									if (errCode == 0)
										state = 1;
									else
										state = 3;
								} else {
									state = 2;
								}
							} catch (JSONException e) {
								e.printStackTrace();
								state = 3;
							}
							Bundle b = new Bundle();
							b.putInt("state", state);
							Message msg = new Message();
							msg.setData(b);
							// The network work runs off the main thread, so UI changes are handed
							// to the Handler instead of being made here.
							handler_result.sendMessage(msg);
						}
					});
				}
			}
		});
	}

	/**
	 * Created as a field during construction, so it runs on the main thread's looper; any state
	 * other than 1 or 2 shows the generic failure tip.
	 */
	private Handler handler_result = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			wait_dlg.dismiss();
			String str_tip = "";
			int state = msg.getData().getInt("state");
			if (state == 1) {
				edit_content.setText("");
				edit_content.setHint("意见反馈成功,谢谢您的支持");
				str_tip = "发送成功了。/smile12";
			} else if (state == 2)
				str_tip = "亲，网络不给力，发送失败了。请重试下吧。/smile21";
			else
				str_tip = "亲，发送失败了。请重试下吧。/smile21";
			MyDialogs.ShowTipDialog(mContext, 2, str_tip, 0);
		}
	};

	/**
	 * Back mirrors the title-bar button; every other key returns false without passing to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return true;
		}
		return false;
	}
}
