package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for nend's banner (an ad service is not rebuilt): loadAd shows an orange placeholder of
 * a banner's size, 320x50 dp, with the word "nend".
 */
public class NendAdView extends TextView {

	public NendAdView(Context context, int spotId, String apiKey) {
		// Ignores spotId and apiKey, which real nend banners request ads with.
		super(context);
	}

	public void loadAd() {
		float dp = getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (320 * dp));
		setMinimumHeight((int) (50 * dp));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0xe6, 0x5c, 0x00));
		setTextColor(Color.WHITE);
		setText("nend");
	}
}
