/* Stand-in for internals of the Jallatix ad SDK (called by com.jallatix.manager.request): no network, no real work. */
package com.jallatix.manager.c;

import java.io.File;

/** The folder of the request cache files. */
public final class a {
	private static final File DIR = new File(System.getProperty("java.io.tmpdir"), "jallatix");

	/** Makes the folder when missing. */
	public static void b() {
		DIR.mkdirs();
	}

	/** The folder's path, ending with a separator. */
	public static String d() {
		return DIR.getAbsolutePath() + File.separator;
	}
}
