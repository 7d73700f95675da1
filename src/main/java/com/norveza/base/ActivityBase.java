package com.norveza.base;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

/** Base of the engine's screens: a toast that may be asked for from any thread, and screen starts. */
public class ActivityBase extends Activity {

	/** Shows msg in a short toast; safe to call off the UI thread. */
	public void showMsg(String msg) {
		showMsg(msg, false);
	}

	/** Shows msg in a toast, a long one when isLong; safe to call off the UI thread. */
	public void showMsg(final String msg, final boolean isLong) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ActivityBase.this, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Starts the screen of intent from activity. */
	public static void startActivity(Intent intent, Activity activity) {
		activity.startActivity(intent);
	}
}
