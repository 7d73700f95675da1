/*
 * Builds the crash dialog in code: the error text above a restart button and a send button,
 * stacked vertically, with their click actions supplied later by the caller.
 */
package com.norveza.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** After a crash: shows the error text with a "restart" and a "send report" button. */
public class BUGSubmitDialog extends Dialog {
	private Button restart;
	private Button send;

	public BUGSubmitDialog(Activity activity, String errInfo) {
		super(activity);
		setTitle("程序出错");
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(activity);
		text.setText(errInfo);
		layout.addView(text);
		restart = new Button(activity);
		restart.setText("重新启动");
		layout.addView(restart);
		send = new Button(activity);
		send.setText("发送报告");
		layout.addView(send);
		setContentView(layout);
		// Neither Back nor a tap outside can close it, so the buttons' listeners are the way out.
		setCancelable(false);
	}

	/**
	 * Call this after construction; until then both buttons do nothing when tapped.
	 */
	public void setListener(View.OnClickListener restartListener, View.OnClickListener sendListener) {
		restart.setOnClickListener(restartListener);
		send.setOnClickListener(sendListener);
	}
}
