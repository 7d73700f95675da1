/*
 * A GET request built on com.jallatix.base.k.a that adds a retry limit and an optional file copy
 * of its URL. On a result, the base handling runs first and then the file is deleted. The
 * response-code and exception callbacks each hand this same object back to
 * com.jallatix.base.k.c.a().a while the shared counter p is below o.
 */
package com.jallatix.manager.request;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.UUID;

import org.json.JSONObject;

public final class i extends com.jallatix.base.k.a {
	// file holding the request url until the request succeeds
	private File					n	= null;
	// maximum number of retries
	private int						o	= 0;
	// retries done so far
	private int						p	= 0;

	public i(String url, int retryCount, boolean enableFileCache) {
		super(url);
		this.o = retryCount;
		if (enableFileCache) {
			try {
				com.jallatix.manager.c.a.b();
				// A random UUID gives each request its own file name, so requests do not share a
				// file.
				String filepath = com.jallatix.manager.c.a.d() + UUID.randomUUID() + "_get.dat";
				n = new File(filepath);
				com.jallatix.base.h.a.a(n, url, false);
			} catch (Exception e) {
				com.jallatix.base.e.a.a(this.getClass(), e);
			}
		}
	}

	// the retry limit is fixed at one here, whatever retryCount says
	public i(String url, int retryCount, boolean enableFileCache, boolean baseFlag) {
		super(url, baseFlag);
		o = 1;
		if (enableFileCache) {
			try {
				com.jallatix.manager.c.a.b();
				String filepath = com.jallatix.manager.c.a.d() + UUID.randomUUID() + "_get.dat";
				n = new File(filepath);
				com.jallatix.base.h.a.a(n, url, false);
			} catch (Exception e) {
				com.jallatix.base.e.a.a(this.getClass(), e);
			}
		}
	}

	@Override
	protected final void a(JSONObject result) {
		super.a(result);
		if (n != null) {
			n.delete();
		}
	}

	@Override
	protected final void a(int code, HttpURLConnection conn) {
		super.a(code, conn);
		// Both non-result callbacks draw on the same p. With o = 2 the request is handed back
		// twice, then the third such callback stops and any file is left in place.
		if (p < o) {
			p++;
			com.jallatix.base.k.c.a().a(this);
		}
	}

	@Override
	protected final void b(Exception ex, String errorMsg) {
		super.b(ex, errorMsg);
		if (p < o) {
			p++;
			com.jallatix.base.k.c.a().a(this);
		}
	}
}
