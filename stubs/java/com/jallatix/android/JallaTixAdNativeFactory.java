/* Stand-in for the Jallatix ad SDK: no network, no real ads; it shows plain ads of its own (a title and a blank image) and calls its listeners back. */
package com.jallatix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * LoadAds makes the asked number of plain ads on the main thread, each with a title and the same
 * blank image (a PNG of the factory's size written to the cache folder); when that image can't be
 * written it reports an error and holds no ads.
 */
public class JallaTixAdNativeFactory {
	private final Context context;
	private final int width;
	private final int height;
	private JallaTixAdNativeFactoryListener listener;
	private final ArrayList<JallaTixAdNative> ads = new ArrayList<JallaTixAdNative>();

	public JallaTixAdNativeFactory(Context context, String nativeId, int width, int height) {
		this.context = context;
		this.width = Math.max(1, width);
		this.height = Math.max(1, height);
	}

	public void setJallaTixAdNativeGroupListener(JallaTixAdNativeFactoryListener listener) {
		this.listener = listener;
	}

	public void setIsModule(boolean isModule) {
	}

	public void LoadAds(final int count) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				String image = blankImage();
				if (image == null) {
					if (listener != null) {
						listener.onJallaTixNativeGroupError(JallaTixAdNativeFactory.this, "no ad");
					}
					return;
				}
				ads.clear();
				for (int i = 1; i <= count; i++) {
					ads.add(new JallaTixAdNative(context, i, "Jallatix ad " + i + " (stand-in)", image));
				}
				if (listener != null) {
					listener.onJallaTixNativeGroupLoadSuccess(JallaTixAdNativeFactory.this);
					listener.onJallaTixNativeGroupSuccess(JallaTixAdNativeFactory.this);
				}
			}
		});
	}

	public ArrayList<JallaTixAdNative> getAdNatives() {
		return ads;
	}

	private String blankImage() {
		File file = new File(context.getCacheDir(), "jallatix_standin_blank_" + width + "x" + height + ".png");
		if (!file.exists()) {
			try {
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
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
