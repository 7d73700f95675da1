/*
 * Turns a server reply into incoming MessageItem objects, each marked from = 1 so the views treat
 * it as received.
 */
package com.garrenor.yuexinba.message;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseManager {
	
	public static ArrayList<MessageItem> parseChatMsgList(String result) {
		// Returns null when errCode is non-zero or the JSON cannot be parsed, and an empty list
		// when errCode is 0 but data is absent; for example, {"errCode":0} gives an empty list and
		// {"errCode":3} gives null.
		ArrayList<MessageItem> list = null;
		try {
			JSONObject jsonObj = new JSONObject(result);
			int errCode = jsonObj.optInt("errCode");
			if (errCode == 0) {
				list = new ArrayList<MessageItem>();
				JSONArray jsonArray = jsonObj.optJSONArray("data");
				if (jsonArray == null) {
					return list;
				}
				for (int i = 0; i < jsonArray.length(); i ++) {
					JSONObject jsonItem = jsonArray.optJSONObject(i);
					MessageItem item = new MessageItem();
					item.from = 1;
					item.account = jsonItem.optString("from");
					item.nickname = jsonItem.optString("nickname");
					item.avatar = jsonItem.optString("avatar");
					item.content = jsonItem.optString("content");
					item.imgUrl = jsonItem.optString("img_url");
					item.imgWidth = jsonItem.optInt("img_width");
					item.imgHeight = jsonItem.optInt("img_height");
					item.type = jsonItem.optInt("type");
					item.time = jsonItem.optString("date");
					list.add(item);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
