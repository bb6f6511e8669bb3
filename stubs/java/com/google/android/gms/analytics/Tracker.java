// Stand-in for the analytics service's Tracker (not rebuilt): it records nothing.
package com.google.android.gms.analytics;

public final class Tracker {

	Tracker() {
	}
}
