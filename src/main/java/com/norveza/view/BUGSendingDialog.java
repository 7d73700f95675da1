/*
 * A plain dialog with one line of text that cannot be cancelled, held open while a crash report is
 * sent.
 */
package com.norveza.view;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

/** Shown while a crash report is sent. */
public class BUGSendingDialog extends Dialog {

	public BUGSendingDialog(Activity activity) {
		super(activity);
		TextView text = new TextView(activity);
		text.setText("正在发送错误报告…");
		setContentView(text);
		setCancelable(false);
	}
}
