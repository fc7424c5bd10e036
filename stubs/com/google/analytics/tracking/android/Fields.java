package com.google.analytics.tracking.android;

/**
 * Stand-in for Google Analytics v3's field names (an analytics service that can't be had here).
 */
public class Fields {

	public static final String SCREEN_NAME = "&cd";
}
