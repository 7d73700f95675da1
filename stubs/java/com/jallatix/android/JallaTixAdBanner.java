/* Stand-in for the Jallatix ad SDK: no network, no real ads; it shows plain ads of its own (a title and a blank image) and calls its listeners back. */
package com.jallatix.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A banner of its own: a title on a light strip. Once a listener is set it reports success and
 * show on the main thread; a tap reports a click.
 */
public class JallaTixAdBanner extends TextView {
	private JallaTixAdBannerListener listener;

	public JallaTixAdBanner(Context context, String bannerId, boolean autoRefresh) {
		super(context);
		setText("Jallatix ad (stand-in)");
		setTextColor(Color.DKGRAY);
		setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
		setGravity(Gravity.CENTER);
		setPadding(0, 24, 0, 24);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onJallaTixBannerClick(JallaTixAdBanner.this);
				}
			}
		});
	}

	public void setJallaTixAdBannerListener(JallaTixAdBannerListener l) {
		listener = l;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onJallaTixBannerSuccess(JallaTixAdBanner.this);
					listener.onJallaTixBannerShow(JallaTixAdBanner.this);
				}
			}
		});
	}

	public void destroyAdView() {
		listener = null;
	}
}
