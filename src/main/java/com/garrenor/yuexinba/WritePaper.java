/*
 * Lets the user type a text and posts it, with the account, to the server's writepaper.php while a
 * non-cancelable wait dialog blocks the screen. The send button checks for empty input and runs
 * the HTTP POST on a ThreadPoolUtils worker. The worker maps the reply to a state of 1, 2 or 3 and
 * sends it in a Message to handler_result. That handler runs on the thread that created the
 * activity, dismisses the dialog and shows the matching tip. Two more handlers add delays: one
 * forces the keyboard up after start-up, and one finishes the activity after the keyboard has been
 * told to hide.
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
import android.view.inputmethod.InputMethodManager;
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

/**
 * 撰写文章界面
 */
public class WritePaper extends SlideActivity{
	private Context mContext;
	private EditText edit_content;
	/**
	 * Created once in onCreate and reused for every send; its window content is replaced with the
	 * toast_login_style layout each time it is shown.
	 */
	private AlertDialog wait_dlg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		wait_dlg = new AlertDialog.Builder(this).create();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.write_paper);
		edit_content = (EditText) findViewById(R.id.content_et);
		final Button btn_send = (Button) findViewById(R.id.btn_post);
		btn_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String str_send = edit_content.getText().toString();
				// Only an exactly empty string is rejected; text made only of spaces or line
				// breaks is still sent.
				if (str_send.equals("")) {
					MyDialogs.ShowTipDialog(mContext, 2,
							"亲，你还没有输入内容呢/smile27", 0);
				} else {
					// The dialog is shown before its window content is replaced, because an
					// AlertDialog builds its own content when first shown and would otherwise
					// overwrite the custom layout.
					wait_dlg.show();
					wait_dlg.setCanceledOnTouchOutside(false);
					Window window = wait_dlg.getWindow();
					window.setContentView(R.layout.toast_login_style);
					TextView tv_tip = (TextView) window.findViewById(R.id.tv_tip);
					tv_tip.setText("正在投递中，请稍候...");
					ThreadPoolUtils.execute(new Runnable() {
						@Override
						public void run() {
							Map<String, String> map = new HashMap<String, String>();
							map.put("account", AppUtils.getAccount());
							map.put("content", str_send);
							String url = Config.REQUEST_URL + "db2/writepaper.php";
							// Starting at 3 means any caught exception, such as a body that is not
							// valid JSON or has no errCode, falls through to the generic failure
							// tip.
							int state = 3;  //1.发表成功 2.网络不稳定 3.发送失败
							String result;
							try {
								result = HttpRequest.sendPOSTRequestStr(url, map, 10);
								// The literal reply "failed" is treated as a network problem
								// (state 2). Any other reply must be JSON: {"errCode":0} gives
								// state 1, and {"errCode":5} gives state 3.
								if(!result.equals("failed")){
									JSONObject obj = new JSONObject(result);
									int errCode = obj.getInt("errCode");
									if(errCode == 0){
										state = 1;
									}else{
										state = 3;
									}
								}else{
									state = 2;
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}catch (Exception e) {
								e.printStackTrace();
							}
							// Whichever branch ran above, including the caught-exception paths, a
							// message carrying the state is posted so the main-thread handler can
							// dismiss the wait dialog.
							Bundle bundle = new Bundle();
							bundle.putInt("state", state);
							Message msg = new Message();
							msg.setData(bundle);
							handler_result.sendMessage(msg);
						}
					});
				}
			}
		});
		final Button btn_back = (Button) findViewById(R.id.titlebar_btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = ((InputMethodManager) getSystemService("input_method"));
		        imm.hideSoftInputFromWindow(edit_content.getWindowToken(), 0);
				// The hide request is issued first, and finishing waits 200 ms through
				// Handler_finish instead of closing immediately.
				Handler_finish.sendEmptyMessageDelayed(0, 200);
			}
		});
		LinearLayout layout_btn_back = (LinearLayout) findViewById(R.id.layout_btn_back);
		layout_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_back.performClick();
			}
		});
		// Showing the keyboard is deferred 600 ms through handler_show_keyboard instead of being
		// requested while onCreate is still building the layout.
		handler_show_keyboard.sendEmptyMessageDelayed(0, 600);
	}

	/**
	 * 发表后的返回操作
	 */
	private Handler handler_result = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissal comes first so the wait dialog is gone before any tip dialog appears,
			// whatever the state.
			wait_dlg.dismiss();
			int state = msg.getData().getInt("state");  //1.发表成功 2.网络不稳定 3.发送失败
			if(state == 1){
				// On success the text is cleared and the hint replaced, so tapping send again hits
				// the empty-input tip. On failure the typed text is kept so the user can retry.
				edit_content.setText("");
				edit_content.setHint("投递成功了");
				String str_tip = "投递成功了/smile12。审核通过，我们将会通知你的";
			    MyDialogs.ShowTipDialog(mContext, 2, str_tip, 0);
			}else{
				String str_tip = "";
				if(state == 2){
					str_tip = "亲，网络不给力，发送失败了。请重试下吧。/smile21";
				}else{
					str_tip = "亲，发送失败了。请重试下吧。/smile21";
				}
				MyDialogs.ShowTipDialog(mContext, 2, str_tip, 0);
			}
		}
	};
	
	/**
	 * 处理结束activity
	 */
	private Handler Handler_finish = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			WritePaper.this.finish();
			overridePendingTransition(R.anim.push_right_in,  R.anim.push_right_out);
		}
	};

	/**
	 * 弹出输入法
	 */
	private Handler handler_show_keyboard = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// SHOW_FORCED asks for the keyboard even though the field was not tapped; it targets
			// edit_content, which onCreate has already assigned by the time the delayed message
			// runs.
			imm.showSoftInput(edit_content, InputMethodManager.SHOW_FORCED);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		// The back key finishes at once, without the keyboard hide and the 200 ms delay that the
		// title-bar back button uses.
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.push_right_in,  R.anim.push_right_out);
			result = true;
			break;
		}
		return result;
	}

	@Override
	public void onSlideBack() {
		// The keyboard is hidden before the superclass slide-back handling runs.
		InputMethodManager imm = ((InputMethodManager) getSystemService("input_method"));
        imm.hideSoftInputFromWindow(edit_content.getWindowToken(), 0);
		super.onSlideBack();
	}
	
}
