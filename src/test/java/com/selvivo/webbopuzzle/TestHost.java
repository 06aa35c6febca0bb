package com.selvivo.webbopuzzle;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Window;

import com.imageprocess.FileCache;
import com.selvivo.server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * What every test needs of the host: the music for Robolectric's MediaPlayer, the stand-in server
 * as the HTTP proxy, waiting for background work, and the launcher's menu.
 */
public class TestHost {

	/**
	 * Static and created only on the first start, so all tests in the JVM share one server and its
	 * file map; only posts is cleared between tests.
	 */
	public static StandInServer server;

	public static void start() throws Exception {
		// Gives the raw music resource a 1000 ms duration and no preparation delay, so the
		// activity's MediaPlayer can prepare and play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.selvivo.webbopuzzle/" + R.raw.music),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		if (server == null) {
			// Port 0 lets the system pick a free port; getPort reads the one chosen.
			server = new StandInServer(0);
		}
		server.posts.clear();
		// Only plain http connections use these properties; https has its own.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	public static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank bitmap; PNG is lossless and ignores the quality value of 100.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Saves a picture in the FileCache and registers it as a download is registered. */
	public static void addPicture(Context context, String url) throws Exception {
		FileOutputStream out = new FileOutputStream(new FileCache(context).getFile(url));
		// 771×573, the width the gallery tests wait for.
		out.write(png(771, 573));
		out.close();
		// The preference key and value are both the URL.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(url, url).commit();
	}

	/** Keeps every AsyncTask from running until the test runs the returned tasks itself. */
	public static List<Runnable> holdBackgroundWork() {
		List<Runnable> held = new ArrayList<Runnable>();
		// Each task goes into the list instead of running.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	public static ResponsiveUIActivity launch() throws Exception {
		start();
		return Robolectric.buildActivity(ResponsiveUIActivity.class).setup().get();
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 1000 tries with 10 ms sleeps, about ten seconds; the real sleep gives background
		// threads time, and the idle runs what they posted.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** The activity that a dialog was built on. */
	public static Context ownerOf(Dialog dialog) {
		Context context = dialog.getContext();
		while (!(context instanceof Activity)) {
			// Peels off wrappers such as a theme wrapper until the activity is reached; a context
			// that is neither a wrapper nor an activity throws ClassCastException.
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context;
	}

	public static void clickMenu(ResponsiveUIActivity activity, String title) {
		// A fresh menu each call, filled by the activity's own onCreatePanelMenu; titles must
		// match exactly, case included.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				// The idle lets fragment transactions and other posted work finish before the test
				// looks.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no menu item " + title);
	}
}
