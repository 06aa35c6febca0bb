package com.imageprocess;

import static com.selvivo.webbopuzzle.TestHost.addPicture;
import static com.selvivo.webbopuzzle.TestHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.selvivo.webbopuzzle.R;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AsyncLoaderTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final AsyncLoader loader = new AsyncLoader(app);
	private final Map<String, Drawable> delivered = new ConcurrentHashMap<String, Drawable>();
	private final AsyncLoader.Callback callback = new AsyncLoader.Callback() {
		public void getDrawable(Drawable drawable, String name) {
			delivered.put(name, drawable);
		}
	};

	private void settle() throws Exception {
		for (int i = 0; i < 30; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void resourcesAreScaledAndHandedBackByName() throws Exception {
		loader.load(null, "small", true, true, callback, R.drawable.ins1, 40, 30, false);
		loader.load(null, "asIs", true, true, callback, R.drawable.ins2, -1, -1, false);
		waitFor(() -> delivered.size() == 2);
		assertEquals(40, delivered.get("small").getIntrinsicWidth());
		assertEquals(30, delivered.get("small").getIntrinsicHeight());
		assertEquals(480, delivered.get("asIs").getIntrinsicWidth());
		assertEquals(0xFF81C784, ((BitmapDrawable) delivered.get("asIs")).getBitmap().getPixel(240, 160));
	}

	@Test
	public void viewShowsLoadingImageUntilItsCachedPictureArrives() throws Exception {
		addPicture(app, "http://pictures.example/a.png");
		final ImageView view = new ImageView(app);
		loader.setLoadingImage(R.drawable.empty_photo);
		loader.load(view, "http://pictures.example/a.png", false, false, null, -1, -1, -1, false);
		assertEquals(100, view.getDrawable().getIntrinsicWidth());
		waitFor(() -> view.getDrawable().getIntrinsicWidth() == 771);
	}

	@Test
	public void pausedWorkWaitsAndEarlyExitDropsIt() throws Exception {
		loader.setPauseWork(true);
		loader.load(null, "paused", true, true, callback, R.drawable.ins1, -1, -1, false);
		settle();
		assertTrue(delivered.isEmpty());
		loader.setPauseWork(false);
		waitFor(() -> delivered.containsKey("paused"));

		loader.setPauseWork(true);
		loader.load(null, "dropped", true, true, callback, R.drawable.ins1, -1, -1, false);
		loader.setExitTasksEarly(true);
		loader.setPauseWork(false);
		settle();
		assertFalse(delivered.containsKey("dropped"));
		loader.setExitTasksEarly(false);
		loader.load(null, "again", true, true, callback, R.drawable.ins1, -1, -1, false);
		waitFor(() -> delivered.containsKey("again"));
	}

	@Test
	public void getFilesListsRegisteredUrlsWhoseFileIsHeld() throws Exception {
		addPicture(app, "http://pictures.example/b.png");
		addPicture(app, "http://pictures.example/a.png");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("http://pictures.example/gone.png",
				"http://pictures.example/gone.png").putString("link", "market://details?id=x").commit();
		FileCache cache = new FileCache(app);
		assertEquals(Arrays.asList("http://pictures.example/a.png", "http://pictures.example/b.png"), cache.getFiles());
		assertEquals(cache.getFile("http://pictures.example/a.png"), new FileCache(app).getFile("http://pictures.example/a.png"));
		assertNotEquals(cache.getFile("http://pictures.example/a.png"), cache.getFile("http://pictures.example/b.png"));
	}
}
