/* Stand-in for internals of the Jallatix ad SDK (called by com.jallatix.manager.request): no network, no real work. */
package com.jallatix.base.k;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * A request. d() hands it to the queue c, which answers it without any network: every request
 * succeeds with an empty JSON object.
 */
public abstract class b {
	protected final String url;
	private f listener;

	protected b(String url) {
		this.url = url;
	}

	public void a(f listener) {
		this.listener = listener;
	}

	public void d() {
		c.a().a(this);
	}

	/** Called by the queue: the stand-in's answer. */
	void answer() {
		a(new JSONObject());
	}

	protected void a(JSONObject result) {
		if (listener != null) {
			listener.a(this, result);
		}
	}

	protected void a(int code, HttpURLConnection conn) {
		if (listener != null) {
			listener.a(this, code, conn);
		}
	}

	protected void b(Exception ex, String errorMsg) {
		if (listener != null) {
			listener.a(this, ex, errorMsg);
		}
	}
}
