/* Stand-in for the Sina Weibo Android SDK: no network, no real sign-in or posting; it answers its callers plainly. */
package com.sina.weibo.sdk.openapi;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusList {
	public int total_number;

	/** Reads total_number from a status list; null when the text is not JSON. */
	public static StatusList parse(String jsonString) {
		if (jsonString == null) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(jsonString);
			StatusList list = new StatusList();
			list.total_number = json.optInt("total_number");
			return list;
		} catch (JSONException e) {
			return null;
		}
	}
}
