package com.norveza.refactoring.http;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A background task: onPreExecute runs on the calling (UI) thread, doInBackground on a worker,
 * onPostExecute back on the UI thread.
 */
public abstract class MyTask {
	private static final ExecutorService POOL = Executors.newCachedThreadPool();
	private static Handler uiHandler;

	protected abstract void onPreExecute();

	protected abstract void doInBackground();

	protected abstract void onPostExecute();

	public void execute() {
		onPreExecute();
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				try {
					doInBackground();
				} finally {
					ui().post(new Runnable() {
						@Override
						public void run() {
							onPostExecute();
						}
					});
				}
			}
		});
	}

	private static synchronized Handler ui() {
		if (uiHandler == null) {
			uiHandler = new Handler(Looper.getMainLooper());
		}
		return uiHandler;
	}

	/**
	 * Runs r off the UI thread. newThread true starts a thread of its own (r may prepare a Looper
	 * there); false uses the shared pool.
	 */
	public static void runInBackground(Runnable r, boolean newThread) {
		if (newThread) {
			new Thread(r).start();
		} else {
			POOL.execute(r);
		}
	}
}
