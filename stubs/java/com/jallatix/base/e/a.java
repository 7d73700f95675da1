/* Stand-in for internals of the Jallatix ad SDK (called by com.jallatix.manager.request): no network, no real work. */
package com.jallatix.base.e;

import android.util.Log;

/** Logging. */
public final class a {

	public static void a(Class<?> where, Exception e) {
		Log.w("Jallatix", where.getSimpleName(), e);
	}
}
