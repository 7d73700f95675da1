/*
 * Callback that HttpRequest.NetTip invokes, at most once an hour, when requests find no network.
 */
package com.garrenor.lib;

public interface NetExceptionListener {
	void onShow();
}
