package com.selvivo.puzzlelibrary;

import static com.selvivo.webbopuzzle.TestHost.addPicture;
import static com.selvivo.webbopuzzle.TestHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.selvivo.webbopuzzle.R;
import com.selvivo.webbopuzzle.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PuzzleSolveActivityTest {

	private ActivityController<PuzzleSolveActivity> controller;

	private PuzzleSolveActivity start(String difficulty) throws Exception {
		TestHost.start();
		addPicture(RuntimeEnvironment.getApplication(), "http://pictures.example/p.png");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleSolveActivity.class)
				.putExtra("url", "http://pictures.example/p.png").putExtra("difficulty", difficulty);
		controller = Robolectric.buildActivity(PuzzleSolveActivity.class, intent).setup();
		return controller.get();
	}

	/** Puts the piece on top at (x, y) of the picture and drags it by (dx, dy) picture pixels. */
	private static void drag(PuzzleSolveActivity.Board board, PuzzleSolveActivity.Piece piece, float x, float y,
			float dx, float dy) {
		float scale = Math.min((float) board.getWidth() / board.picture.getWidth(),
				(float) board.getHeight() / board.picture.getHeight());
		piece.x = x;
		piece.y = y;
		board.pieces.remove(piece);
		board.pieces.add(piece);
		float touchX = (x + 1) * scale, touchY = (y + 1) * scale;
		long now = SystemClock.uptimeMillis();
		board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, touchX, touchY, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, touchX + dx * scale, touchY + dy * scale, 0));
		board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, touchX + dx * scale, touchY + dy * scale, 0));
	}

	@Test
	public void eachDifficultyCutsTheWholePictureIntoItsGrid() throws Exception {
		int[] counts = { 6, 12, 24 };
		String[] difficulties = { "easy", "medium", "hard" };
		for (int i = 0; i < 3; i++) {
			PuzzleSolveActivity.Board board = start(difficulties[i]).board;
			assertEquals(counts[i], board.pieces.size());
			int area = 0;
			for (PuzzleSolveActivity.Piece piece : board.pieces) {
				area += piece.home.width() * piece.home.height();
				assertFalse(piece.placed);
			}
			assertEquals(771 * 573, area);
		}
	}

	@Test
	public void pieceSnapsHomeOnlyWithinTheOffset() throws Exception {
		PuzzleSolveActivity.Board board = start("easy").board;
		PuzzleSolveActivity.Piece piece = board.pieces.get(0);
		Rect home = piece.home;
		drag(board, piece, home.left + 100, home.top, -60, 0);
		assertFalse(piece.placed);
		assertEquals(home.left + 40, piece.x, 0.5);
		drag(board, piece, home.left + 100, home.top + 50, -62, -12);
		assertTrue(piece.placed);
		assertEquals(home.left, piece.x, 0);
		assertEquals(home.top, piece.y, 0);
		drag(board, piece, home.left, home.top, 200, 0);
		assertEquals(home.left, piece.x, 0);
	}

	@Test
	public void solvedWhenAllAreHomeThenAdAndReturn() throws Exception {
		PuzzleSolveActivity activity = start("easy");
		PuzzleSolveActivity.Board board = activity.board;
		for (PuzzleSolveActivity.Piece piece : board.pieces.toArray(new PuzzleSolveActivity.Piece[0])) {
			assertNull(shadowOf(activity).getNextStartedActivity());
			drag(board, piece, piece.home.left + 10, piece.home.top + 10, -10, -10);
		}
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("playedCount", 0));
		Intent ad = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(ShowOurAd.class.getName(), ad.getComponent().getClassName());
		assertEquals("puzzle", ad.getStringExtra("fromWhere"));
		assertTrue(PuzzleSolveActivity.mPlayer.isPlaying());
		shadowOf(activity).receiveResult(ad, Activity.RESULT_FIRST_USER, ad);
		assertTrue(activity.isFinishing());
	}

	private static void waitForPage(Instraction instraction, final int colour) throws Exception {
		final ImageView image = (ImageView) instraction.findViewById(R.id.instra);
		waitFor(() -> {
			Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
			return bitmap != null && bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == colour;
		});
	}

	@Test
	public void helpShowsThreePagesAndMusicGoesOnIntoIt() throws Exception {
		PuzzleSolveActivity activity = start("hard");
		activity.findViewById(R.id.help).performClick();
		Intent help = shadowOf(activity).getNextStartedActivityForResult().intent;
		controller.pause().stop();
		assertTrue(PuzzleSolveActivity.mPlayer.isPlaying());
		Instraction instraction = Robolectric.buildActivity(Instraction.class, help).setup().get();
		int[] pages = { 0xFFFFD54F, 0xFF81C784, 0xFFE57373 };
		for (int page : pages) {
			waitForPage(instraction, page);
			instraction.findViewById(R.id.next).performClick();
		}
		assertTrue(instraction.isFinishing());
		assertEquals(Activity.RESULT_FIRST_USER, shadowOf(instraction).getResultCode());
		Instraction skipped = Robolectric.buildActivity(Instraction.class, help).setup().get();
		skipped.findViewById(R.id.skip).performClick();
		assertTrue(skipped.isFinishing());

		controller.restart().start().resume().pause().stop();
		assertFalse(PuzzleSolveActivity.mPlayer.isPlaying());
	}
}
