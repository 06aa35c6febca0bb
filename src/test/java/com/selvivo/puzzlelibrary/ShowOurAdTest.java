package com.selvivo.puzzlelibrary;

import static com.selvivo.webbopuzzle.TestHost.png;
import static com.selvivo.webbopuzzle.TestHost.server;
import static com.selvivo.webbopuzzle.TestHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.selvivo.server.StandInServer;
import com.selvivo.webbopuzzle.R;
import com.selvivo.webbopuzzle.TestHost;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowOurAdTest {

	private static final String LINK = "market://details?id=com.example.game";
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void setUp() throws Exception {
		TestHost.start();
	}

	private ShowOurAd show(String link, boolean downloading) {
		prefs.edit().putString("link", link).putBoolean("ourAdisDownloading", downloading).commit();
		Bitmap ad = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		ad.eraseColor(0xFF336699);
		new DrawableSave(app).saveDrawable(ad);
		return Robolectric.buildActivity(ShowOurAd.class, new Intent(app, ShowOurAd.class).putExtra("fromWhere", "main"))
				.setup().get();
	}

	@Test
	public void generateSavesTheAdScaledToTheScreenOncePerDay() throws Exception {
		server.put(StandInServer.AD_PATH + "test.jpg", png(600, 400));
		server.put(StandInServer.AD_PATH + "adds.php", LINK.getBytes("UTF-8"));
		TCImageLoader loader = new TCImageLoader(Robolectric.buildActivity(Activity.class).setup().get());
		loader.generate(false);
		assertTrue(prefs.getBoolean("ourAdisDownloading", false));
		waitFor(() -> !prefs.getBoolean("ourAdisDownloading", true));
		assertEquals(1, loader.size());
		assertEquals(loader.Measuredwidth, loader.get(0).getWidth());
		assertEquals(loader.Measuredheight, loader.get(0).getHeight());
		assertEquals(LINK, prefs.getString("link", null));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), prefs.getString("date", null));
		loader.generate(false);
		assertFalse(prefs.getBoolean("ourAdisDownloading", true));
	}

	@Test
	public void tapOpensTheLinkOrElseTheStorePage() throws Exception {
		ShowOurAd ad = show(LINK, false);
		ImageView image = (ImageView) ad.findViewById(R.id.ourAdImgView);
		assertEquals(0xFF336699, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(10, 10));
		image.performClick();
		assertEquals(Uri.parse(LINK), shadowOf(ad).getNextStartedActivity().getData());
		assertTrue(ad.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(ad).getResultCode());

		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.game"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, browser);
		shadowOf(app).checkActivities(true);
		ad = show(LINK, false);
		ad.findViewById(R.id.ourAdImgView).performClick();
		assertEquals(store.getData(), shadowOf(ad).getNextStartedActivity().getData());
	}

	@Test
	public void crossClosesWithFirstUserAndBackWithTwo() throws Exception {
		ShowOurAd ad = show(LINK, false);
		ad.findViewById(R.id.crossbutton).performClick();
		assertTrue(ad.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(ad).getResultCode());
		ad = show(LINK, false);
		ad.onBackPressed();
		assertTrue(ad.isFinishing());
		assertEquals(2, shadowOf(ad).getResultCode());
	}

	@Test
	public void closesAtOnceWhenTheAdCannotShow() throws Exception {
		List<Runnable> held = TestHost.holdBackgroundWork();
		assertTrue(show(LINK, true).isFinishing());
		assertTrue(prefs.getBoolean("showouradAtStart", false));
		assertTrue(show("", true).isFinishing());
		assertTrue(held.isEmpty());
		assertEquals(2, new DrawableSave(app).size());
		assertTrue(show("", false).isFinishing());
		assertTrue(show("http://puzzle-host.example/no-id", false).isFinishing());
		assertTrue(prefs.getBoolean("ourAdisDownloading", false));

		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.game";
		shadowOf(app.getPackageManager()).installPackage(installed);
		assertTrue(show(LINK, false).isFinishing());
		assertTrue(prefs.getBoolean("ourAdisDownloading", false));
	}

	@Test
	public void drawableSaveSavesDeletesClearsAndGets() throws Exception {
		DrawableSave save = new DrawableSave(app);
		assertNull(save.get(0));
		assertTrue(save.saveDrawable(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)));
		assertTrue(save.saveDrawable(Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888)));
		DrawableSave reopened = new DrawableSave(app);
		assertEquals(2, reopened.size());
		assertEquals(40, reopened.get(1).getWidth());
		assertTrue(reopened.Delete(0));
		assertFalse(reopened.Delete(5));
		assertEquals(1, save.size());
		assertEquals(40, save.get(0).getWidth());
		assertTrue(save.Clear());
		assertEquals(0, reopened.size());
		assertNull(reopened.get(0));
	}
}
