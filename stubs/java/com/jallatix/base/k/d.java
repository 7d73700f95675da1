/* Stand-in for internals of the Jallatix ad SDK (called by com.jallatix.manager.request): no network, no real work. */
package com.jallatix.base.k;

/** A POST request with its body. */
public abstract class d extends b {
	protected final String params;

	protected d(String url, String params) {
		super(url);
		this.params = params;
	}
}
