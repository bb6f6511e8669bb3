// Stand-in for the analytics service's GoogleAnalytics (not rebuilt): only what the app calls.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

	private GoogleAnalytics() {
	}

	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics();
	}

	/** A tracker made from the given configuration resource (res/xml). */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
