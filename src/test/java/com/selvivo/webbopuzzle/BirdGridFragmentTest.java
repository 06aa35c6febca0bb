/*
 * Robolectric tests of the gallery screen that the launcher's menu opens. Each test seeds pictures
 * with TestHost.addPicture, launches ResponsiveUIActivity and switches to the gallery, then reads
 * the GridView out of the fragment in android.R.id.content. The tests cover the empty gallery's
 * dialog, a tap that runs through ImageDetailActivity into PuzzleSolveActivity, and the dialog
 * after the activity is recreated. They also cover the toasts that the "update.ui" broadcast
 * brings while pictures arrive. Most tests write isLoadingStaticImages=false before launching; the
 * last holds all AsyncTasks back instead, so only the test's own pictures are counted.
 */
package com.selvivo.webbopuzzle;

import static com.selvivo.webbopuzzle.TestHost.addPicture;
import static com.selvivo.webbopuzzle.TestHost.clickMenu;
import static com.selvivo.webbopuzzle.TestHost.launch;
import static com.selvivo.webbopuzzle.TestHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.selvivo.puzzlelibrary.PuzzleSolveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BirdGridFragmentTest {

	/**
	 * The Robolectric application, used for preferences and the picture cache before any activity
	 * exists.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Relies on clickMenu idling the main looper, so the gallery fragment is in place, and on the
	 * GridView being the first child of that fragment's root view.
	 */
	private GridView openGallery(ResponsiveUIActivity activity) {
		clickMenu(activity, "Gallery");
		return (GridView) ((ViewGroup) activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView()).getChildAt(0);
	}

	/**
	 * The app reacts to "update.ui" only once the main looper is idled, so the idle must come
	 * before any toast or count is checked.
	 */
	private static void broadcastUpdate(ResponsiveUIActivity activity) {
		activity.sendBroadcast(new Intent("update.ui"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void emptyGalleryShowsNothingToShow() throws Exception {
		// Written before launch; with it false the gallery opens with none of the starter
		// pictures, so the grid is empty and the "Nothing to show" dialog appears.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isLoadingStaticImages", false).commit();
		GridView grid = openGallery(launch());
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals("Nothing to show", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void tapOpensPictureWhichPlaysAtChosenDifficulty() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isLoadingStaticImages", false).commit();
		// Both files are 771×573 PNGs, so the width of 771 awaited below shows that the cell's
		// bitmap came from the cached file.
		addPicture(app, "http://pictures.example/a.png");
		addPicture(app, "http://pictures.example/b.png");
		ResponsiveUIActivity activity = launch();
		GridView grid = openGallery(activity);
		assertEquals(2, grid.getAdapter().getCount());
		// Position 1 is b.png, as the URL asserted at the end shows; the bitmap loads off the main
		// thread, hence waitFor.
		final ImageView cell = (ImageView) grid.getAdapter().getView(1, null, grid);
		waitFor(() -> ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth() == 771);

		// Position and id are both 1; the detail intent carries the position as extra_image.
		grid.performItemClick(cell, 1, 1);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("extra_image", -1));
		// Robolectric only records started activities, so the detail screen is built here from the
		// captured intent.
		ImageDetailActivity detailActivity = Robolectric.buildActivity(ImageDetailActivity.class, detail).setup().get();
		final ImageView image = (ImageView) detailActivity.findViewById(R.id.image);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		// The hard button passes the picture's URL and "hard" on to the puzzle.
		detailActivity.findViewById(R.id.hard).performClick();
		Intent puzzle = shadowOf(detailActivity).getNextStartedActivity();
		assertEquals(PuzzleSolveActivity.class.getName(), puzzle.getComponent().getClassName());
		assertEquals("http://pictures.example/b.png", puzzle.getStringExtra("url"));
		assertEquals("hard", puzzle.getStringExtra("difficulty"));
	}

	@Test
	public void galleryUsesTheNewScreenAfterItTurns() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isLoadingStaticImages", false).commit();
		TestHost.start();
		// Built here rather than through launch so the controller is kept for recreate, which
		// destroys and rebuilds the activity as a turn of the screen does.
		ActivityController<ResponsiveUIActivity> controller = Robolectric.buildActivity(ResponsiveUIActivity.class).setup();
		openGallery(controller.get());
		ResponsiveUIActivity turned = controller.recreate().get();
		assertEquals("Nothing to show", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The dialog must belong to the new activity; one built on the destroyed instance fails
		// this check.
		assertSame(turned, TestHost.ownerOf(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void updatesShowWaitThenReadyFromNineteenPictures() throws Exception {
		// With every AsyncTask held, the starter pictures never load, so the eighteen added below
		// are all the gallery has.
		TestHost.holdBackgroundWork();
		ResponsiveUIActivity activity = launch();
		GridView grid = openGallery(activity);
		for (int i = 1; i <= 18; i++) {
			addPicture(app, "http://pictures.example/" + (100 + i) + ".png");
		}
		for (int i = 0; i < 6; i++) {
			broadcastUpdate(activity);
		}
		// Each of the six updates shows the wait toast; launch and opening the gallery showed
		// none, or the count would be above six.
		assertEquals(6, ShadowToast.shownToastCount());
		assertEquals("Please Wait...\nImages are loading for the first time", ShadowToast.getTextOfLatestToast());
		assertEquals(18, grid.getAdapter().getCount());
		// A seventh update with still eighteen pictures adds no toast.
		broadcastUpdate(activity);
		assertEquals(6, ShadowToast.shownToastCount());
		addPicture(app, "http://pictures.example/119.png");
		// The nineteenth picture turns the next update into the ready toast, and the grid grows to
		// nineteen.
		broadcastUpdate(activity);
		assertEquals("You are ready to go", ShadowToast.getTextOfLatestToast());
		assertEquals(19, grid.getAdapter().getCount());
	}
}
