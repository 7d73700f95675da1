/*
 * Turns a JSON string into an ADInfo with five text fields. Keys that are absent come back as
 * empty strings from optString, and text that is not a JSON object yields null.
 */
package com.garrenor.ad;

import org.json.JSONException;
import org.json.JSONObject;

public class ADInfo {
	public String desc;
	public String title;
	public String summary;
	public String icon;
	public String img;

	public static ADInfo parse(String json) {
		ADInfo ret = null;
		try {
			JSONObject jsonObj = new JSONObject(json);
			ret = new ADInfo();
			ret.desc = jsonObj.optString("desc");
			ret.title = jsonObj.optString("title");
			ret.summary = jsonObj.optString("summary");
			ret.icon = jsonObj.optString("icon");
			ret.img = jsonObj.optString("img");
		} catch (JSONException e) {
		}
		return ret;
	}
}
