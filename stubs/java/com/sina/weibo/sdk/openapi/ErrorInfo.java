/* Stand-in for the Sina Weibo Android SDK: no network, no real sign-in or posting; it answers its callers plainly. */
package com.sina.weibo.sdk.openapi;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo {
	public String error_code;

	/** Reads error_code from a JSON error text; null when the text is not JSON. */
	public static ErrorInfo parse(String jsonString) {
		if (jsonString == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(jsonString);
			ErrorInfo info = new ErrorInfo();
			info.error_code = json.optString("error_code");
			return info;
		} catch (JSONException e) {
			return null;
		}
	}
}
