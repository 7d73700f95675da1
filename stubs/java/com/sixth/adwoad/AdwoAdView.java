/* Stand-in for the Adwo ad SDK: no network, no real ads; it shows a plain ad of its own (a title and a blank image) and calls its listeners back. */
package com.sixth.adwoad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/** A banner of its own: a title on a light strip, delivered on the main thread after setListener; it takes taps, so the app's banner around it sees the whole tap. */
public class AdwoAdView extends TextView {
	private AdListener listener;

	public AdwoAdView(Context context, String pid, boolean testMode, int refreshInterval) {
		super(context);
		setText("Adwo ad (stand-in)");
		setTextColor(Color.DKGRAY);
		setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
		setGravity(Gravity.CENTER);
		setPadding(0, 24, 0, 24);
		setClickable(true);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onReceiveAd(AdwoAdView.this);
				}
			}
		});
	}

	public void setBannerMatchScreenWidth(boolean match) {
		setMinWidth(match ? getResources().getDisplayMetrics().widthPixels : 0);
	}

	public void setListener(AdListener listener) {
		this.listener = listener;
	}
}
