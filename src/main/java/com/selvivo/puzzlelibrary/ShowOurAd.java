/*
 * Shows a full-screen ad image for another app and returns a result to the caller when it closes.
 * It also keeps a background MediaPlayer that belongs to the launching screen playing. onCreate
 * picks that player from the "fromWhere" extra, then runs a chain of checks (download flag, loader
 * size, saved link, package parsed from the link, whether that package is installed, loaded
 * bitmap), each of which can finish the screen early. If all pass, tapping the image opens the
 * link and the cross button closes. The back field tells onStop whether to pause the music.
 */
package com.selvivo.puzzlelibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.selvivo.webbopuzzle.R;
import com.selvivo.webbopuzzle.ResponsiveUIActivity;

public class ShowOurAd extends Activity {
	private SharedPreferences prefs;
	private MediaPlayer mPlayer;
	private String fromWhere;
	/**
	 * True for exits that stay inside the app, so onStop keeps the music going; false when leaving
	 * for the store, so the music pauses while the user is away.
	 */
	private boolean back = false;
	private String Link = "";
	private String key = "fromWhere";
	public Bitmap resizedbitmap = null;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {

		// The value "puzzle" (any case) selects PuzzleSolveActivity's player; any other value
		// selects ResponsiveUIActivity's.
		fromWhere = getIntent().getStringExtra(key);

		if (fromWhere.equalsIgnoreCase("puzzle")) {
			mPlayer = PuzzleSolveActivity.mPlayer;
		} else {
			mPlayer = ResponsiveUIActivity.mPlayerResposiveUI;
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The "sound" preference defaults to true, so music restarts unless it was turned off; any
		// exception from the player is ignored.
		if (prefs.getBoolean("sound", true)) {
			try {
				if (!mPlayer.isPlaying()) {
					mPlayer.start();
				}
			} catch (Exception ex) {

			}
		}
		super.onCreate(savedInstanceState);
		// The title bar must be removed before setContentView, or the window feature request
		// fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.showourad);
		TCImageLoader adLoader = new TCImageLoader(this);
		// This defaults to true, so if the key was never written the ad is skipped and
		// showouradAtStart is set.
		if (prefs.getBoolean("ourAdisDownloading", true)) {
			prefs.edit().putBoolean("showouradAtStart", true).commit();
			back = true;
			setResult(Activity.RESULT_FIRST_USER, getIntent());
			// Each early exit sets back so onStop leaves the shared music playing, and returns so
			// no later check runs.
			finish();
			return;
		}
		if (adLoader.size() == 0) {
			back = true;
			setResult(Activity.RESULT_FIRST_USER, getIntent());
			finish();
			return;
		}

		Link = prefs.getString("link", "");
		if(Link.equals("")) {
			back = true;
			setResult(Activity.RESULT_FIRST_USER, getIntent());
			finish();
			return;
		}
		String pkg = "";

		try {
			pkg = Link.split("=")[1];
		} catch (Exception e) {
			adLoader.clear();
			adLoader.generate(true);
			back = true;
			setResult(Activity.RESULT_FIRST_USER, getIntent());
			finish();
			return;
		}
		// An ad for an app that is already installed is not shown; the loader is reset instead.
		if(appInstalledOrNot(pkg)) {
			adLoader.clear();
			adLoader.generate(true);
			back = true;
			setResult(Activity.RESULT_FIRST_USER, getIntent());
			finish();
			return;
		}

		ImageView ImgView = (ImageView) findViewById(R.id.ourAdImgView);

		resizedbitmap = adLoader.get(0);
		if(resizedbitmap == null) {
			adLoader.clear();
			adLoader.generate(true);
			back = true;
			setResult(Activity.RESULT_FIRST_USER, getIntent());
			finish();
		}
		else {
			ImgView.setImageBitmap(resizedbitmap);
			
			Button crossButton = (Button) findViewById(R.id.crossbutton);

			crossButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					back = true;
					setResult(Activity.RESULT_FIRST_USER, getIntent());
					finish();
				}
			});

			ImgView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					back = false;
					btnRateAppOnClick();
					setResult(Activity.RESULT_FIRST_USER, getIntent());
					finish();
				}
			});
		}

	}

	/**
	 * Opens the saved link first; if nothing handles it, builds a Play Store web URL from the text
	 * after '='.
	 */
	public void btnRateAppOnClick() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(Link));

		if (!MyStartActivity(intent)) {
			String[] parts = Link.split("=");
			// Market was not installed try to open it in the browser
			intent.setData(Uri
					.parse("https://play.google.com/store/apps/details?id="
							+ parts[1]));
			if (!MyStartActivity(intent)) {
				// Well if this also failed, we have no attempts left.
				Toast.makeText(this,
						"Could not open Android market, please install the market app.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Returns false only when no activity handles the intent; it also clears back, so onStop
	 * pauses the music.
	 */
	private boolean MyStartActivity(Intent aIntent) {

		back = false;
		try {
			startActivity(aIntent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, which maps to false.
	 */
	private boolean appInstalledOrNot(String uri) {

		PackageManager pm = getPackageManager();
		boolean app_installed = false;

		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}

		return app_installed;
	}

	@Override
	protected void onStop() {
		try {
			// Pauses only when the user is leaving for another app (back is false).
			if (null != mPlayer && mPlayer.isPlaying() && !back) {
				mPlayer.pause();
			}
		} catch (Exception ex) {

		}
		super.onStop();
	}

	@Override
	public void finish() {
		// Restarts the music on every close path, so the calling screen resumes with sound; the
		// null check covers a missing player.
		if (prefs.getBoolean("sound", true)) {
			try {
				if (null != mPlayer && !mPlayer.isPlaying()) {
					mPlayer.start();
				}
			} catch (Exception ex) {
			}
		}
		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the music when the user returns, for example from the store.
		if (prefs.getBoolean("sound", true)) {
			try {
				if (!mPlayer.isPlaying()) {
					mPlayer.start();
				}
			} catch (Exception ex) {
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (prefs.getBoolean("sound", true)) {
			try {
				if (!mPlayer.isPlaying()) {
					mPlayer.start();
				}
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void onBackPressed() {
		back = true;
		// Result 2, unlike the other exits, which all return RESULT_FIRST_USER; set before
		// super.onBackPressed() finishes, so that the caller gets it.
		setResult(2, getIntent());
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onDestroy() {
		// Frees the ad bitmap's pixels; the field is cleared so it is not recycled twice.
		if (resizedbitmap != null) {
			try {
				resizedbitmap.recycle();
				resizedbitmap = null;
			} catch (Exception ex) {
			}
		}
		unbindDrawables(findViewById(R.id.relative_ourAd));
		System.gc();
		super.onDestroy();
	}

	/**
	 * Walks the view tree depth-first, detaching background drawable callbacks. Each group's
	 * children are visited before removeAllViews detaches them.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}
}
