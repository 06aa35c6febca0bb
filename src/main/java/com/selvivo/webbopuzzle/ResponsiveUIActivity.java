package com.selvivo.webbopuzzle;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.chartboost.sdk.Chartboost;
import com.imageprocess.FileCache;
import com.selvivo.puzzlelibrary.ShowOurAd;
import com.selvivo.puzzlelibrary.TCImageLoader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Set;

/**
 * The launcher: shows the image search first and lets the user switch to the gallery and back,
 * start a top search and switch the sound. It plays the main music and, on the first run, copies
 * the starter pictures into the FileCache.
 */
public class ResponsiveUIActivity extends SherlockFragmentActivity {

	public static int Measuredwidth = 0, Measuredheight = 0;
	public static MediaPlayer mPlayerResposiveUI;
	public static Set<SoftReference<Bitmap>> mReusableBitmaps;

	private static final int MENU_GALLERY = 1, MENU_TOP_SEARCH = 2, MENU_SOUND = 3;
	private SharedPreferences prefs;
	private TCImageLoader adLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		Measuredwidth = size.x;
		Measuredheight = size.y;

		if (prefs.getString("suggestions", null) == null) {
			prefs.edit().putString("suggestions",
					TextUtils.join(",", getResources().getStringArray(R.array.suggestions))).commit();
		}

		mPlayerResposiveUI = MediaPlayer.create(this, R.raw.music);
		mPlayerResposiveUI.setLooping(true);

		if (prefs.getBoolean("isLoadingStaticImages", true)) {
			new StaticImagesTask().execute();
		}
		adLoader = new TCImageLoader(this);
		adLoader.generate(false);
		if (prefs.getBoolean("showouradAtStart", false)) {
			prefs.edit().putBoolean("showouradAtStart", false).commit();
			startActivity(new Intent(this, ShowOurAd.class).putExtra("fromWhere", "main"));
		}
		if (savedInstanceState == null) {
			show(new SearchFragment());
		}
	}

	public void chartBoost() {
		Chartboost.showInterstitial(this);
	}

	private boolean isGalleryShown() {
		return getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof BirdGridFragment;
	}

	private void show(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_GALLERY, 0, isGalleryShown() ? "Search" : "Gallery");
		menu.add(0, MENU_TOP_SEARCH, 0, "Top Search");
		menu.add(0, MENU_SOUND, 0, prefs.getBoolean("sound", true) ? "Sound Off" : "Sound On");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_GALLERY:
			show(isGalleryShown() ? new SearchFragment() : new BirdGridFragment());
			return true;
		case MENU_TOP_SEARCH:
			prefs.edit().putBoolean("top_search", true).commit();
			show(new SearchFragment());
			return true;
		case MENU_SOUND:
			boolean sound = !prefs.getBoolean("sound", true);
			prefs.edit().putBoolean("sound", sound).commit();
			if (sound) {
				mPlayerResposiveUI.start();
			} else if (mPlayerResposiveUI.isPlaying()) {
				mPlayerResposiveUI.pause();
			}
			supportInvalidateOptionsMenu();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (prefs.getBoolean("sound", true) && !mPlayerResposiveUI.isPlaying()) {
			mPlayerResposiveUI.start();
		}
	}

	@Override
	protected void onStop() {
		// The gallery sets this before opening a picture, so the music goes on into that screen.
		if (!prefs.getBoolean("startingImgDetailsActivity", false) && mPlayerResposiveUI.isPlaying()) {
			mPlayerResposiveUI.pause();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mPlayerResposiveUI.release();
		super.onDestroy();
	}

	/**
	 * Copies the starter pictures from assets/starter into the FileCache, registering each as a
	 * download is registered and telling the gallery after each one.
	 */
	private class StaticImagesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			FileCache fileCache = new FileCache(ResponsiveUIActivity.this);
			SharedPreferences.Editor editor = prefs.edit();
			try {
				for (String name : getAssets().list("starter")) {
					String url = "file:///android_asset/starter/" + name;
					InputStream input = getAssets().open("starter/" + name);
					OutputStream output = new FileOutputStream(fileCache.getFile(url));
					adLoader.copy(input, output, 0);
					input.close();
					output.close();
					editor.putString(url, url);
					editor.commit();
					sendBroadcast(new Intent("update.ui"));
				}
				editor.putBoolean("isLoadingStaticImages", false).commit();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
