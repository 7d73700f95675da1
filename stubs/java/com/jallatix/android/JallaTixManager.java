/* Stand-in for the Jallatix ad SDK: no network, no real ads; it shows plain ads of its own (a title and a blank image) and calls its listeners back. */
package com.jallatix.android;

import android.content.Context;

public class JallaTixManager {
	private static JallaTixManager instance;

	public static synchronized JallaTixManager getInstance() {
		if (instance == null) {
			instance = new JallaTixManager();
		}
		return instance;
	}

	public void initJallaTixManager(Context context, String publishId) {
	}
}
