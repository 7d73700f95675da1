/*
 * Copies text to the system clipboard as a plain-text clip with no label; the context must be
 * non-null to reach the clipboard service.
 */
package com.garrenor.lib;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class MyTextUtils {
	/**
	 * Puts the text on the clipboard.
	 */
	public static void copy(String content, Context context) {
		ClipboardManager cm = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText(null, content));
	}
}
