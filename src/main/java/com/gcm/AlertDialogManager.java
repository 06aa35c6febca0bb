package com.gcm;

import android.app.AlertDialog;
import android.content.Context;

import com.selvivo.webbopuzzle.R;

/**
 * Shows a titled message with an OK button; the status picks the success or fail icon.
 */
public class AlertDialogManager {

	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		if (status != null) {
			builder.setIcon(status ? R.drawable.success : R.drawable.fail);
		}
		builder.setPositiveButton("OK", null);
		builder.create().show();
	}
}
