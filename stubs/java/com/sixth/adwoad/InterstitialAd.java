/* Stand-in for the Adwo ad SDK: no network, no real ads; it shows a plain ad of its own (a title and a blank image) and calls its listeners back. */
package com.sixth.adwoad;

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
 * A full-screen ad of its own: prepareAd reports receive and load-complete on the main thread;
 * displayAd shows a dialog with a title that closes when tapped.
 */
public class InterstitialAd {
	private final Activity activity;
	private final InterstitialAdListener listener;
	private Dialog dialog;

	public InterstitialAd(Activity activity, String pid, boolean testMode, InterstitialAdListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void prepareAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onReceiveAd();
					listener.onLoadAdComplete();
				}
			}
		});
	}

	public void displayAd() {
		if (dialog != null && dialog.isShowing()) {
			return;
		}
		TextView view = new TextView(activity);
		view.setText("Adwo full-screen ad (stand-in)\n\ntap to close");
		view.setTextColor(Color.DKGRAY);
		view.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
		view.setGravity(Gravity.CENTER);
		dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(view);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (listener != null) {
					listener.onAdDismiss();
				}
			}
		});
		dialog.show();
		if (listener != null) {
			listener.OnShow();
		}
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
