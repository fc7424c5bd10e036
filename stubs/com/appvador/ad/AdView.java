package com.appvador.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for AppVador's banner (an ad service is not rebuilt): adStart shows a purple
 * placeholder of a banner's size, 320x50 dp, with the word "AppVador", and reports
 * adLoadSucceeded on the main looper; stop() drops a pending report and hides the banner.
 */
public class AdView extends TextView {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener listener;

	/**
	 * The app id and test flag are ignored in this stub; AppVador's banner uses them to request
	 * its ads.
	 */
	public AdView(Context context, String appId, boolean test) {
		super(context);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void adStart() {
		float dp = getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (320 * dp));
		setMinimumHeight((int) (50 * dp));
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0x6a, 0x1b, 0x9a));
		setTextColor(Color.WHITE);
		setText("AppVador");
		handler.post(new Runnable() {

			@Override
			public void run() {
				listener.adLoadSucceeded(new AdResult());
			}
		});
	}

	public void stop() {
		handler.removeCallbacksAndMessages(null);
		setVisibility(GONE);
	}
}
