/* Stand-in for the Jallatix ad SDK: no network, no real ads; it shows plain ads of its own (a title and a blank image) and calls its listeners back. */
package com.jallatix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A full-screen poster of its own. Once a listener is set it reports "ready" (pre-show) on the main
 * thread; show opens a dialog with a title: a tap on it is a click and closes it.
 */
public class JallaTixAdPoster {
	private final Activity activity;
	private JallaTixAdPosterListener listener;
	private Dialog dialog;

	public JallaTixAdPoster(Activity activity, String posterId, int closeSeconds) {
		this.activity = activity;
	}

	public void setJallaTixAdPosterListener(JallaTixAdPosterListener l) {
		listener = l;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onJallaTixPosterPreShow();
				}
			}
		});
	}

	public void show() {
		if (dialog != null && dialog.isShowing()) {
			return;
		}
		TextView view = new TextView(activity);
		view.setText("Jallatix full-screen ad (stand-in)\n\ntap to close");
		view.setTextColor(Color.DKGRAY);
		view.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
		view.setGravity(Gravity.CENTER);
		dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(view);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onJallaTixPosterClick();
				}
				dialog.dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				dialog = null;
				if (listener != null) {
					listener.onJallaTixPosterClose();
				}
			}
		});
		dialog.show();
	}
}
