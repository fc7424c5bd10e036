package com.appvador.ad;

/**
 * Stand-in for AppVador's banner listener (an ad service is not rebuilt).
 */
public interface AdListener {

	void adLoadSucceeded(AdResult result);

	void failedToReceiveAd(AdResult result);

	void adDidTap(AdResult result);

	void detachedFromWindow(AdResult result);
}
