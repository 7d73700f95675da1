/* Stand-in for internals of the Jallatix ad SDK (called by com.jallatix.manager.request): no network, no real work. */
package com.jallatix.manager;

/** Base of the SDK's request managers. */
public abstract class c_2 {

	protected abstract void a();
}
