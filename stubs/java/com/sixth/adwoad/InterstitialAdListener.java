/* Stand-in for the Adwo ad SDK: no network, no real ads; it shows a plain ad of its own (a title and a blank image) and calls its listeners back. */
package com.sixth.adwoad;

public interface InterstitialAdListener {
	void onReceiveAd();

	void onLoadAdComplete();

	void onFailedToReceiveAd(ErrorCode errorCode);

	void onAdDismiss();

	void OnShow();
}
