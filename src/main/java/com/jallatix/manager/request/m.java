/*
 * Static entry points that build a GET (i) or POST (j) request, attach the listener when one is
 * given, and start it with d(). The instance itself comes from a double-checked singleton kept in
 * a volatile field.
 */
package com.jallatix.manager.request;

import com.jallatix.base.k.f;
import com.jallatix.manager.c_2;

public final class m extends c_2 {
	private static volatile m		c		= null;
	private static final Object		d		= new Object();

	private m() {
	}

	public static m b() {
		if (c == null) {
			synchronized (d) {
				if (c == null)
					c = new m();
			}
		}
		return c;
	}

	@Override
	protected final void a() {

	}

	public static long				b		= 0;

	public static void a(String url, final f listener, boolean logAttach) {
		// Builds a GET with one retry. The listener is attached when given, and logAttach only switches
		// the file cache.
		i req = new i(url, 1, logAttach);
		if (listener != null) {
			req.a(listener);
		}
		req.d();
	}

	public static void a(String url, final f listener, boolean logAttach,
			boolean captchaLogAttach) {
		// This variant passes true as the base flag and never writes a file.
		i req = new i(url, 1, false, true);
		if (listener != null) {
			req.a(listener);
		}
		req.d();
	}

	public static void a(String url, String content, final f listener, int retryCount,
			boolean logAttach) {
		// The POST goes out with the caller's retry count and no file.
		j req = new j(url, content, retryCount, false);
		if (listener != null) {
			req.a(listener);
		}
		req.d();
	}

	public static void a(String url, final f listener, int retryCount, boolean logAttach) {
		i req = new i(url, retryCount, false);
		if (listener != null) {
			req.a(listener);
		}
		req.d();
	}
}
