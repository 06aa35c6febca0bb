package com.selvivo.webbopuzzle;

import static com.selvivo.webbopuzzle.TestHost.clickMenu;
import static com.selvivo.webbopuzzle.TestHost.png;
import static com.selvivo.webbopuzzle.TestHost.server;
import static com.selvivo.webbopuzzle.TestHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.imageprocess.FileCache;
import com.selvivo.puzzlelibrary.PuzzleSolveActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

	/**
	 * Kept so searchWorksAfterTheScreenTurns can recreate the activity.
	 */
	private ActivityController<ResponsiveUIActivity> controller;
	private ResponsiveUIActivity activity;
	private SearchFragment fragment;
	private View view;
	private WebView web;
	private String host;

	@Before
	public void setUp() throws Exception {
		TestHost.start();
		controller = Robolectric.buildActivity(ResponsiveUIActivity.class).setup();
		activity = controller.get();
		fragment = (SearchFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		view = fragment.getView();
		web = (WebView) view.findViewById(R.id.web);
		// Runs the WebView client's page-start and page-finish callbacks, as if the first page had
		// loaded.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		host = "http://127.0.0.1:" + server.getPort();
	}

	private void searchOnScreen(String word) {
		((TextView) view.findViewById(R.id.searchArea)).setText(word);
		view.findViewById(R.id.searchBTN).performClick();
		// Advances the paused main looper's clock by 1.5 s, so work the click posts with a delay
		// up to then also runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
	}

	private static String dialogTitle() {
		// Throws a NullPointerException when no AlertDialog has been shown yet.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private static void clickDialog(int which) {
		clickDialog(ShadowAlertDialog.getLatestAlertDialog(), which);
	}

	private static void clickDialog(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Lets whatever the button's listener posted run before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void longPress(String imageUrl) {
		// The hit test reports an image at this URL, which the long-press listener reads.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, imageUrl));
		shadowOf(web).getOnLongClickListener().onLongClick(web);
		assertEquals("Choose an option", dialogTitle());
	}

	private static void waitForToast(final String text) throws Exception {
		// Polls with the main looper idled between tries, for about ten seconds at most.
		waitFor(() -> ShadowToast.showedToast(text));
	}

	private void assertDownloaded(String url) throws Exception {
		waitForToast("Image has been downloaded");
		// A download counts only if its URL is now among the cached files.
		assertTrue(new FileCache(activity).getFiles().contains(url));
	}

	@Test
	public void searchScreenShowsItsPictures() throws Exception {
		final View bar = activity.getSupportActionBar().getCustomView();
		// The pictures load off the main thread, so all three are awaited together.
		waitFor(() -> ((ImageView) view.findViewById(R.id.poweredImage)).getDrawable() != null
				&& bar.findViewById(R.id.webbackbtn).getBackground() instanceof StateListDrawable
				&& bar.findViewById(R.id.webforbtn).getBackground() instanceof StateListDrawable);
		assertTrue(view.findViewById(R.id.search_view).getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void emptyWordAndNoConnectionGiveDialogs() throws Exception {
		// A blank word is treated as empty.
		searchOnScreen(" ");
		assertEquals("Null Token", dialogTitle());
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the search stops at the error dialog; the null last URL shows
		// neither attempt loaded a page.
		shadowOf(cm).setActiveNetworkInfo(null);
		searchOnScreen("cats");
		assertEquals("Internet Connection Error", dialogTitle());
		assertNull(shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void wordOnScreenLoadsImageSearchAndPostsTerm() throws Exception {
		searchOnScreen("cats");
		// The size in the URL is fixed at 1366×667, not the measured screen.
		assertEquals("https://www.google.com/search?q=cats&tbm=isch&biw=1366&bih=667", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		// The stats post is sent off the main thread, so the test waits until the server records
		// it; the server stores the body already URL-decoded.
		waitFor(() -> !server.posts.isEmpty());
		assertEquals("scr_size=" + ResponsiveUIActivity.Measuredwidth + "x" + ResponsiveUIActivity.Measuredheight
				+ "&search=cats", server.posts.get(0));
	}

	@Test
	public void actionBarFieldSearchesByIconAndEnter() throws Exception {
		searchOnScreen("cats");
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		// The action bar's field is static; its text is what the Search menu item searches for.
		SearchFragment.EditTextOnActionBar.setText("dogs");
		clickMenu(activity, "Search");
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("q=dogs&"));
		SearchFragment.EditTextOnActionBar.setText("birds");
		// The keyboard's search action on the field searches as the menu item does.
		SearchFragment.EditTextOnActionBar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("q=birds&"));
	}

	@Test
	public void backAndForwardButtonsMoveInHistory() throws Exception {
		View bar = activity.getSupportActionBar().getCustomView();
		searchOnScreen("cats");
		// Two history entries leave the WebView at the newest one, so it cannot go forward yet.
		shadowOf(web).pushEntryToHistory("https://www.google.com/search?q=cats");
		shadowOf(web).pushEntryToHistory("https://www.google.com/search?q=dogs");
		// Forward at the end of history is not passed to the WebView, hence no invocation.
		bar.findViewById(R.id.webforbtn).performClick();
		assertEquals(0, shadowOf(web).getGoForwardInvocations());
		// After one step back, forward is possible and is passed on.
		bar.findViewById(R.id.webbackbtn).performClick();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		bar.findViewById(R.id.webforbtn).performClick();
		assertEquals(1, shadowOf(web).getGoForwardInvocations());
	}

	@Test
	public void longPressDownloadSavesScaledPicture() throws Exception {
		String url = host + "/pics/tall.png";
		server.put("/pics/tall.png", png(600, 1000));
		searchOnScreen("cats");
		longPress(url);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertDownloaded(url);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the saved file's size, not its pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(new FileCache(activity).getFile(url).getPath(), options);
		// A 600×1000 source is saved at 573×771: the height becomes 771 and the width is not kept
		// in proportion (600/1000 = 0.6, but 573/771 ≈ 0.74).
		assertEquals(573, options.outWidth);
		assertEquals(771, options.outHeight);
	}

	@Test
	public void failedDownloadSaysSorry() throws Exception {
		searchOnScreen("cats");
		// Nothing is put at this path, so the server answers 404.
		longPress(host + "/pics/missing.png");
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		waitForToast("Sorry, unable to download the image");
	}

	@Test
	public void downloadAndPlayStartsPuzzleThenEverySecondReturnShowsInterstitial() throws Exception {
		String url = host + "/pics/wide.png";
		server.put("/pics/wide.png", png(1000, 600));
		searchOnScreen("cats");
		longPress(url);
		// The negative button is download-and-play; the difficulty dialog appears only after the
		// download, hence waitFor.
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		waitFor(() -> "Choose difficulty Level".equals(dialogTitle()));
		// The neutral button picks medium.
		clickDialog(AlertDialog.BUTTON_NEUTRAL);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PuzzleSolveActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra("url"));
		assertEquals("medium", intent.getStringExtra("difficulty"));
		// With playedCount at 2 when the puzzle returns, the return shows the interstitial and
		// resets the count to 0.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("playedCount", 2).commit();
		// Delivers the puzzle's return with result code 1 and no data.
		shadowOf(activity).receiveResult(intent, 1, null);
		assertEquals("Interstitial ad", dialogTitle());
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("playedCount", -1));
	}

	/**
	 * The fragment does not download this URL itself; it looks the thumbnail up in the page HTML
	 * to find the picture to fetch.
	 */
	private static final String THUMB = "https://encrypted-tbn0.gstatic.com/images?q=tbn:abc";

	private void thumbnailPage(final String html, boolean confirmFirst) throws Exception {
		searchOnScreen("cats");
		longPress(THUMB);
		// Kept because later dialogs can replace it as the latest before it is answered.
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// confirmFirst sets the order: the dialog is answered either before the HTML arrives or
		// after it.
		if (confirmFirst) {
			clickDialog(AlertDialog.BUTTON_POSITIVE);
		}
		// The page calls the bridge on a thread of the WebView's own.
		Thread bridge = new Thread(() -> ((SearchFragment.JIFace) shadowOf(web).getJavascriptInterface("droid")).print(html));
		bridge.start();
		bridge.join();
		// join waits until print returns; the idle then runs what it posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		if (!confirmFirst) {
			clickDialog(choose, AlertDialog.BUTTON_POSITIVE);
		}
	}

	private String thumbnailIn(String largeImageUrl) {
		server.put("/pics/large.png", png(800, 600));
		// The large picture is served at 800×600 at a fixed path; data-largeimageurl holds the
		// link, and the thumbnail sits inside an anchor.
		return "<div data-largeimageurl='" + largeImageUrl + "'><a><img src='" + THUMB + "'></a></div>";
	}

	@Test
	public void thumbnailRouteDownloadsTheLargeImage() throws Exception {
		thumbnailPage(thumbnailIn(host + "/pics/large.png"), false);
		assertDownloaded(host + "/pics/large.png");
	}

	@Test
	public void thumbnailInDivDownloadsItsSiblingOnceConfirmed() throws Exception {
		server.put("/pics/sibling.png", png(800, 600));
		// Without data-largeimageurl, the other image in the thumbnail's div is taken.
		thumbnailPage("<div><img src='" + THUMB + "'><img src='" + host + "/pics/sibling.png'></div>", true);
		assertDownloaded(host + "/pics/sibling.png");
	}

	@Test
	public void thumbnailLinkLosesItsQuery() throws Exception {
		// %3F and %3D are the encoded ? and =, so the link ends in ?w=1; the file must be saved
		// under the URL without it.
		thumbnailPage(thumbnailIn(host + "/pics/large.png%3Fw%3D1"), true);
		assertDownloaded(host + "/pics/large.png");
	}

	@Test
	public void thumbnailLinkWithoutExtensionOffersForcedDownload() throws Exception {
		// The first attempt fails for lack of an extension and offers a forced download, which
		// then succeeds.
		server.put("/pics/noext", png(800, 600));
		thumbnailPage(thumbnailIn(host + "/pics/noext"), true);
		assertTrue(ShadowToast.showedToast("Sorry, unable to download the image"));
		assertEquals("Do you really want to forcibly download ?", dialogTitle());
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertDownloaded(host + "/pics/noext");
	}

	@Test
	public void thumbnailMissingFromPageSaysSorry() throws Exception {
		// The HTML has no img with the thumbnail's URL.
		thumbnailPage("<div><img src='" + host + "/pics/other.png'></div>", true);
		assertTrue(ShadowToast.showedToast("Sorry, unable to download the image"));
	}

	@Test
	public void searchWorksAfterTheScreenTurns() throws Exception {
		// Recreating keeps the same fragment instance, so the fragment field still points at the
		// shown one.
		activity = controller.recreate().get();
		assertSame(fragment, activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
		// The static action-bar field must now belong to the new activity.
		assertSame(activity, SearchFragment.EditTextOnActionBar.getContext());
		view = fragment.getView();
		searchOnScreen(" ");
		// The Null Token dialog must be built on the new activity.
		assertSame(activity, TestHost.ownerOf(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void pageErrorShowsItsDescription() throws Exception {
		searchOnScreen("cats");
		// -2 is WebViewClient.ERROR_HOST_LOOKUP, passed with its description and the failing URL.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "https://www.google.com/");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The dialog shows the description as its message.
		assertEquals("net::ERR_NAME_NOT_RESOLVED", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
