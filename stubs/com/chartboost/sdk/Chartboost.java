/*
 * Stand-in for the interstitial ad network: shows a plain dialog where the network would show its
 * full-screen ad. No ad is fetched.
 */
package com.chartboost.sdk;

import android.app.Activity;
import android.app.AlertDialog;

public class Chartboost {

	public static void showInterstitial(Activity activity) {
		new AlertDialog.Builder(activity).setTitle("Interstitial ad")
				.setMessage("An ad of the ad network shows here.")
				.setPositiveButton("Close", null).create().show();
	}
}
