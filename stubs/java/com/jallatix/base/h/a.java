/* Stand-in for internals of the Jallatix ad SDK (called by com.jallatix.manager.request): no network, no real work. */
package com.jallatix.base.h;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** File helpers. */
public final class a {

	/** Writes text to file, appending when append is set. */
	public static void a(File file, String text, boolean append) throws IOException {
		FileOutputStream out = new FileOutputStream(file, append);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/** Removes a cache file once its request is done. */
	public static void b(File file) {
		if (file != null) {
			file.delete();
		}
	}
}
