/*
 * The POST counterpart of class i. It uses one retry counter across the response-code and
 * exception callbacks, and an optional file holding the posted params that is deleted once a
 * result arrives.
 */
package com.jallatix.manager.request;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.UUID;

import org.json.JSONObject;

public final class j extends com.jallatix.base.k.d {
	// file holding the posted content until the request succeeds
	private File	o	= null;
	// maximum number of retries
	private int		p	= 0;
	// retries done so far
	private int		q	= 0;

	public j(String url, String params, int retryCount, boolean enableFileCache) {
		super(url, params);
		this.p = retryCount;
		if (enableFileCache) {
			try {
				com.jallatix.manager.c.a.b();
				String filepath = com.jallatix.manager.c.a.d() + UUID.randomUUID() + "_post.dat";
				o = new File(filepath);
				com.jallatix.base.h.a.a(o, params, false);
			} catch (Exception e) {
				com.jallatix.base.e.a.a(this.getClass(), e);
			}
		}
	}

	@Override
	protected final void a(JSONObject result) {
		super.a(result);
		if (o != null) {
			o.delete();
		}
	}

	@Override
	protected final void a(int code, HttpURLConnection conn) {
		super.a(code, conn);
		// With a retry count of 1 the request is handed back once; the next such callback stops
		// and leaves any file in place.
		if (q < p) {
			q++;
			com.jallatix.base.k.c.a().a(this);
		}
	}

	@Override
	protected final void b(Exception ex, String errorMsg) {
		super.b(ex, errorMsg);
		if (q < p) {
			q++;
			com.jallatix.base.k.c.a().a(this);
		}
	}
}
