/*
 * Stand-in for the analytics SDK's Tracker: logs each screen view it is sent, and whether it opens
 * a new session.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	private String trackingId;
	private boolean startSession;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setStartSession(boolean startSession) {
		this.startSession = startSession;
	}

	public void sendView(String screen) {
		Log.i("Tracker", trackingId + (startSession ? " (new session) " : " ") + screen);
		startSession = false;
	}
}
