package net.nend.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

/**
 * Stand-in for nend's icon ad strip (an ad service is not rebuilt): loadAd fills it with
 * iconCount placeholder icons on the main looper and tells the listener once per icon. pause()
 * stops its loading; resume() restarts it.
 */
public class NendAdIconLayout extends LinearLayout {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int iconCount;
	private NendAdIconLoader.OnReceiveListner listener;
	private boolean paused;

	public NendAdIconLayout(Context context, int spotId, String apiKey, int iconCount) {
		super(context);
		this.iconCount = iconCount;
	}

	public void setOnReceiveLisner(NendAdIconLoader.OnReceiveListner listener) {
		this.listener = listener;
	}

	public void loadAd() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (paused) {
					return;
				}
				removeAllViews();
				for (int i = 0; i < iconCount; i++) {
					NendAdIconView icon = new NendAdIconView(getContext());
					// Adds placeholder icons, unlike nend's real layout, which fills its icons
					// with ads fetched over the network.
					addView(icon, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
					listener.onReceiveAd(icon);
				}
			}
		});
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
		loadAd();
	}
}
