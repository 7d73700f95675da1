package com.garrenor.ad;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.garrenor.lib.AppConfig;
import com.garrenor.lib.Config;

/**
 * Picks the ad network of each ad space from the remote config (int "ad_which_" + spaceId) and
 * reports it on the main thread. Banner values: 1 Jallatix, 4 Adwo, 6 Tmini, 10 none; full-screen
 * values: 2 Adwo, 3 Jallatix. A space the config doesn't name gets 10 (no ad).
 *
 * Callers share the one instance: each sets its listener and then calls requestAdWhich. The
 * listener set at the time of a request is the one that request reports to, so a later
 * setAdResultListener by another screen can't take an earlier request's result.
 */
public class MyAdManager {

	public interface AdResultListener {
		public void onSuccess(String spaceId, int which);

		public void onFailed(String spaceId, int error);
	}

	private static final int WHICH_NONE = 10;

	private static final String JALLATIX_PUBLISH_ID = "jallatix_publish";
	private static final String JALLATIX_NATIVE_ID = "jallatix_native";
	private static final String JALLATIX_BANNER_ID = "jallatix_banner";
	private static final String JALLATIX_FULL_ID = "jallatix_full";
	private static final String ADWO_ID = "adwo_pid";

	private static MyAdManager instance = null;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdResultListener adResultListener = null;

	public static synchronized MyAdManager getInstance() {
		if (instance == null) {
			instance = new MyAdManager();
		}
		return instance;
	}

	/** The listener of the requests made after this call (until the next call). */
	public synchronized void setAdResultListener(AdResultListener listener) {
		this.adResultListener = listener;
	}

	public void requestAdWhich(final String spaceId) {
		final AdResultListener listener;
		synchronized (this) {
			listener = adResultListener;
		}
		final int which = AppConfig.getConfig("ad_which_" + spaceId, WHICH_NONE);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onSuccess(spaceId, which);
				}
			}
		});
	}

	public static String getAdwoID() {
		return AppConfig.getConfig(AppConfig.SharedPreferencesKey.YUE_ID_ADWO, ADWO_ID);
	}

	public static String getJallatixPublishID() {
		return JALLATIX_PUBLISH_ID;
	}

	public static String getJallatixNativeID() {
		return JALLATIX_NATIVE_ID;
	}

	public static String getJallatixBannerID() {
		return JALLATIX_BANNER_ID;
	}

	public static String getJallatixFullID() {
		return JALLATIX_FULL_ID;
	}

	/** The app's share page; BookDetail adds "?bookid=". */
	public static String getAdShareUrl() {
		return Config.HOST_URL + "share.php";
	}

	/** Removes the notifications the ad downloads left (called when the app quits). */
	public static void cancelNitification(Context context) {
		if (context == null) {
			return;
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancelAll();
		}
	}
}
