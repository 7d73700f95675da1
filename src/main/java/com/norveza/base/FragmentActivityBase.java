package com.norveza.base;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/** Base of the engine's screens that hold fragments: a toast that may be asked for from any thread. */
public class FragmentActivityBase extends FragmentActivity {

	public void showMsg(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(FragmentActivityBase.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
