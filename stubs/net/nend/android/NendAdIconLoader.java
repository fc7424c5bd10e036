package net.nend.android;

/**
 * Stand-in for nend's icon loader (an ad service is not rebuilt): only its listener type.
 */
public class NendAdIconLoader {

	public interface OnReceiveListner {
		void onReceiveAd(NendAdIconView iconView);
	}
}
