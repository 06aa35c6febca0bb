package com.selvivo.webbopuzzle;

import static com.selvivo.webbopuzzle.TestHost.clickMenu;
import static com.selvivo.webbopuzzle.TestHost.launch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.selvivo.puzzlelibrary.ShowOurAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResponsiveUIActivityTest {

	/**
	 * The fragment the menu last put in android.R.id.content.
	 */
	private static Fragment shown(ResponsiveUIActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void startShowsSearchScreenWithMusicAndSuggestions() throws Exception {
		ResponsiveUIActivity activity = launch();
		assertTrue(shown(activity) instanceof SearchFragment);
		assertTrue(shown(activity).getView().isShown());
		// The measured screen size is static and is filled in during launch; SearchFragmentTest
		// reuses it in the posted stats.
		assertTrue(ResponsiveUIActivity.Measuredwidth > 0 && ResponsiveUIActivity.Measuredheight > 0);
		assertTrue(ResponsiveUIActivity.mPlayerResposiveUI.isPlaying());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// The starter suggestions are written to preferences at launch as one comma-separated
		// string.
		assertTrue(prefs.getString("suggestions", "").startsWith("Cats,Dogs,"));
		System.out.println("Started " + activity.getLocalClassName() + " showing " + shown(activity));
	}

	@Test
	public void menuSwitchesToGalleryAndBack() throws Exception {
		ResponsiveUIActivity activity = launch();
		clickMenu(activity, "Gallery");
		assertTrue(shown(activity) instanceof BirdGridFragment);
		clickMenu(activity, "Search");
		assertTrue(shown(activity) instanceof SearchFragment);
	}

	@Test
	public void topSearchLoadsASuggestion() throws Exception {
		ResponsiveUIActivity activity = launch();
		clickMenu(activity, "Top Search");
		WebView web = (WebView) shown(activity).getView().findViewById(R.id.web);
		String url = shadowOf(web).getLastLoadedUrl();
		// The word lies between "q=" and the first '&', e.g. "...search?q=cats&tbm=isch" gives
		// "cats"; it must be one of R.array.suggestions.
		String word = url.substring(url.indexOf("q=") + 2, url.indexOf('&'));
		assertTrue(url, Arrays.asList(activity.getResources().getStringArray(R.array.suggestions)).contains(word));
		// The top_search flag is cleared once a top search has run.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("top_search", true));
	}

	@Test
	public void soundSwitchWritesPrefAndPausesMusic() throws Exception {
		ResponsiveUIActivity activity = launch();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		clickMenu(activity, "Sound Off");
		assertFalse(prefs.getBoolean("sound", true));
		assertFalse(ResponsiveUIActivity.mPlayerResposiveUI.isPlaying());
		clickMenu(activity, "Sound On");
		assertTrue(prefs.getBoolean("sound", false));
		assertTrue(ResponsiveUIActivity.mPlayerResposiveUI.isPlaying());
	}

	@Test
	public void musicPausesOnStopUnlessAPictureIsOpening() throws Exception {
		TestHost.start();
		// TestHost.start plus a kept controller, so the lifecycle can be stepped by hand below.
		ActivityController<ResponsiveUIActivity> controller = Robolectric.buildActivity(ResponsiveUIActivity.class).setup();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.get());
		// While a picture is opening, stop leaves the music playing.
		prefs.edit().putBoolean("startingImgDetailsActivity", true).commit();
		controller.pause().stop();
		assertTrue(ResponsiveUIActivity.mPlayerResposiveUI.isPlaying());
		prefs.edit().putBoolean("startingImgDetailsActivity", false).commit();
		// Brings the stopped activity back to resumed before the second stop, which with the flag
		// now false pauses the music.
		controller.restart().start().resume().pause().stop();
		assertFalse(ResponsiveUIActivity.mPlayerResposiveUI.isPlaying());
	}

	@Test
	public void firstRunFillsTheGalleryWithTwentyStarterPictures() throws Exception {
		// Background work is held so that the test decides when the starter pictures load: after
		// the gallery is open.
		List<Runnable> held = TestHost.holdBackgroundWork();
		ResponsiveUIActivity activity = launch();
		clickMenu(activity, "Gallery");
		// The copy keeps the loop valid if running a task adds more tasks to the held list; such
		// added tasks are not run here.
		for (Runnable task : new ArrayList<Runnable>(held)) {
			task.run();
		}
		// Each held task ran its background part on the test thread; the idle delivers its result
		// on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isLoadingStaticImages", true));
		GridView grid = (GridView) ((ViewGroup) shown(activity).getView()).getChildAt(0);
		// Twenty starter pictures, one more than the nineteen at which BirdGridFragmentTest sees
		// the ready toast.
		assertEquals(20, grid.getAdapter().getCount());
		assertEquals("You are ready to go", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void adScreenOpensAtStartWhenAsked() throws Exception {
		// Written before launch so the activity finds it during start-up.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("showouradAtStart", true).commit();
		ResponsiveUIActivity activity = launch();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShowOurAd.class.getName(), intent.getComponent().getClassName());
		assertEquals("main", intent.getStringExtra("fromWhere"));
		// The flag is consumed: it is cleared once the ad screen has been started.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("showouradAtStart", true));
	}
}
