/*
 * Stand-in for the analytics SDK's GAServiceManager: the stand-in Tracker logs at once, so there
 * is never anything queued to dispatch.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {

	private static final GAServiceManager instance = new GAServiceManager();

	public static GAServiceManager getInstance() {
		return instance;
	}

	/**
	 * Empty; the SDK's dispatch sends queued hits.
	 */
	public void dispatch() {
	}
}
