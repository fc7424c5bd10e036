package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/**
 * Stand-in for one nend icon ad (an ad service is not rebuilt): a blue placeholder with the word
 * "icon".
 */
public class NendAdIconView extends TextView {

	public NendAdIconView(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(0x1a, 0x4f, 0xa0));
		setTextColor(Color.WHITE);
		setText("icon");
	}
}
