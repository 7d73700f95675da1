/* Stand-in for internals of the Jallatix ad SDK (called by com.jallatix.manager.request): no network, no real work. */
package com.jallatix.base.k;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/** Listener of a request: success, error, or an HTTP response code. */
public interface f {
	void a(b request, JSONObject result);

	void a(b request, Exception ex, String errorMsg);

	void a(b request, int responseCode, HttpURLConnection httpConn);
}
