/* Stand-in for internals of the Jallatix ad SDK (called by com.jallatix.manager.request): no network, no real work. */
package com.jallatix.base.k;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The request queue: one worker thread that answers each queued request in turn. */
public final class c {
	private static final c instance = new c();
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	public static c a() {
		return instance;
	}

	public void a(final b request) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				request.answer();
			}
		});
	}
}
