package com.garrenor.lib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for the app's background work.
 */
public class ThreadPoolUtils {
	private static final int POOL_SIZE = 5;
	private static final ExecutorService pool = Executors.newFixedThreadPool(POOL_SIZE);

	public static void execute(Runnable runnable) {
		pool.execute(runnable);
	}
}
