/* Stand-in for internals of the Jallatix ad SDK (called by com.jallatix.manager.request): no network, no real work. */
package com.jallatix.base.k;

/** A GET request. */
public abstract class a extends b {

	protected a(String url) {
		super(url);
	}

	protected a(String url, boolean baseFlag) {
		super(url);
	}
}
