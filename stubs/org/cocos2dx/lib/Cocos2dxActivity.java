package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * Stand-in for the cocos2d-x engine's activity (the engine is not rebuilt): onCreate runs init(),
 * which puts the engine's view into the content FrameLayout.
 */
public class Cocos2dxActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	public void init() {
		FrameLayout framelayout = (FrameLayout) findViewById(android.R.id.content);
		framelayout.addView(onCreateView());
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}
}
