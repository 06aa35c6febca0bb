/*
 * Stand-in for the analytics SDK's GoogleAnalytics: hands out trackers that write what they are
 * sent to the log. Nothing leaves the device.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;
	private Tracker defaultTracker;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	public void setDefaultTracker(Tracker tracker) {
		defaultTracker = tracker;
	}
}
