/*
 * Listener holding an m and a File. A result passes that file to com.jallatix.base.h.a.b, while
 * error and response-code callbacks are ignored.
 */
package com.jallatix.manager.request;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import com.jallatix.base.k.b;
import com.jallatix.base.k.f;

final class m$2 implements f {
	final m		val$b;
	final File	val$a;

	m$2(m owner, File file) {
		this.val$b = owner;
		this.val$a = file;
	}

	@Override
	public final void a(b request, JSONObject result) {
		com.jallatix.base.h.a.b(val$a);
	}

	@Override
	public final void a(b request, Exception ex, String errorMsg) {

	}

	@Override
	public final void a(b request, int responseCode, HttpURLConnection httpConn) {

	}
}
