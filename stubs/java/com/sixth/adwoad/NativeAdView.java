/* Stand-in for the Adwo ad SDK: no network, no real ads; it shows a plain ad of its own (a title and a blank image) and calls its listeners back. */
package com.sixth.adwoad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * A native ad of its own. The view is a small "Ad" tag over whatever the app draws under it;
 * prepareAd reports on the main thread a JSON ad with a title and a blank image (a PNG written to
 * the cache folder), or a "no ad" error when that image can't be written.
 */
public class NativeAdView extends TextView {
	private NativeAdListener listener;

	public NativeAdView(Context context, String pid, boolean testMode, String keywords) {
		super(context);
		setText("Ad");
		setTextColor(Color.WHITE);
		setTextSize(10);
		setGravity(Gravity.BOTTOM | Gravity.RIGHT);
	}

	public void setAdListener(NativeAdListener listener) {
		this.listener = listener;
	}

	public void prepareAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				String img = blankImage();
				if (img == null) {
					listener.onFailedToReceiveAd(NativeAdView.this, new ErrorCode(-1, "no ad"));
					return;
				}
				try {
					JSONObject ad = new JSONObject();
					ad.put("title", "Adwo ad (stand-in)");
					ad.put("desc", "A plain ad of the stand-in SDK");
					ad.put("summary", "A plain ad of the stand-in SDK");
					ad.put("icon", img);
					ad.put("img", img);
					listener.onReceiveAd(ad.toString());
				} catch (Exception e) {
					listener.onFailedToReceiveAd(NativeAdView.this, new ErrorCode(-1, "no ad"));
				}
			}
		});
	}

	private String blankImage() {
		File file = new File(getContext().getCacheDir(), "adwo_standin_blank.png");
		if (!file.exists()) {
			try {
				Bitmap bitmap = Bitmap.createBitmap(320, 112, Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.rgb(0xEE, 0xEE, 0xEE));
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				return null;
			}
		}
		return file.getAbsolutePath();
	}
}
