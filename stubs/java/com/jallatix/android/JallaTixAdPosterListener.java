/* Stand-in for the Jallatix ad SDK: no network, no real ads; it shows plain ads of its own (a title and a blank image) and calls its listeners back. */
package com.jallatix.android;

public interface JallaTixAdPosterListener {
	void onJallaTixPosterPreShow();

	void onJallaTixPosterError(String error);

	void onJallaTixPosterClose();

	void onJallaTixPosterClick();
}
