/* Stand-in for the Adwo ad SDK: no network, no real ads; it shows a plain ad of its own (a title and a blank image) and calls its listeners back. */
package com.sixth.adwoad;

import android.view.View;

public interface NativeAdListener {
	void onReceiveAd(String json);

	void onFailedToReceiveAd(View adView, ErrorCode errorCode);

	void onPresentScreen();

	void onDismissScreen();
}
