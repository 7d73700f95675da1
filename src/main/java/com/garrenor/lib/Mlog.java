package com.garrenor.lib;

import android.util.Log;

import java.io.File;

/**
 * Log wrapper over android.util.Log.
 */
public class Mlog {
	private static final String LOG_DIR = "log/";

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/**
	 * Deletes the log files under the app's root directory.
	 */
	public static void delLogFile() {
		File dir = new File(FileUtils.getCommonRootDir() + LOG_DIR);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
}
