package com.norveza.tool;

/** Small string checks. */
public class Utils {

	/** null becomes "". */
	public static String isNull(String s) {
		return s == null ? "" : s;
	}

	/** True when the text looks like an XML document: its first non-blank character is '<'. */
	public static boolean xmlFormat(String s) {
		return s != null && s.trim().startsWith("<");
	}
}
