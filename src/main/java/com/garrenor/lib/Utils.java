package com.garrenor.lib;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Collection;

public class Utils {
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	/**
	 * The MIME type from the file's extension, or any type when it is unknown.
	 */
	public static String getMIMEType(File file) {
		String type = null;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot >= 0 && dot < name.length() - 1) {
			String ext = name.substring(dot + 1).toLowerCase();
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		return type == null ? "*/*" : type;
	}
}
