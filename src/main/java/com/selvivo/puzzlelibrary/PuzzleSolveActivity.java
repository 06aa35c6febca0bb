package com.selvivo.puzzlelibrary;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.imageprocess.FileCache;
import com.selvivo.puzzlelibrary.enums.Difficulty;
import com.selvivo.webbopuzzle.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The puzzle: the picture of "url" is cut into a grid of pieces of about Difficulty.pieceSize()
 * pixels and shuffled over the board. A piece dropped within Difficulty.getOffset() pixels of its
 * home snaps there and stays; when all are home the played count goes up, the ad shows and the
 * puzzle returns to its caller.
 */
public class PuzzleSolveActivity extends Activity {

	public static MediaPlayer mPlayer;

	private static final int REQUEST_HELP = 1, REQUEST_AD = 2;
	private SharedPreferences prefs;
	/**
	 * Set when the puzzle opens the instructions or the ad, so onStop leaves the music playing.
	 */
	private boolean back = false;
	Board board;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.puzzle);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Bitmap picture = BitmapFactory.decodeFile(
				new FileCache(this).getFile(getIntent().getStringExtra("url")).getPath());
		board = new Board(picture, Difficulty.getEnumFromString(getIntent().getStringExtra("difficulty")));
		((ViewGroup) findViewById(R.id.board)).addView(board);

		findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back = true;
				startActivityForResult(new Intent(PuzzleSolveActivity.this, Instraction.class), REQUEST_HELP);
			}
		});

		mPlayer = MediaPlayer.create(this, R.raw.music);
		mPlayer.setLooping(true);
	}

	private void solved() {
		prefs.edit().putInt("playedCount", prefs.getInt("playedCount", 0) + 1).commit();
		back = true;
		startActivityForResult(new Intent(this, ShowOurAd.class).putExtra("fromWhere", "puzzle"), REQUEST_AD);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_AD) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		back = false;
		if (prefs.getBoolean("sound", true) && !mPlayer.isPlaying()) {
			mPlayer.start();
		}
	}

	@Override
	protected void onStop() {
		if (mPlayer.isPlaying() && !back) {
			mPlayer.pause();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mPlayer.release();
		super.onDestroy();
	}

	static class Piece {
		final Rect home;
		float x, y;
		boolean placed = false;

		Piece(Rect home) {
			this.home = home;
		}

		RectF bounds() {
			return new RectF(x, y, x + home.width(), y + home.height());
		}
	}

	/**
	 * The board: the picture's area scaled to fit the view, with the pieces on it. Placed pieces
	 * lie at the front of the list and are drawn first; the piece in hand is drawn last.
	 */
	class Board extends View {

		final Bitmap picture;
		final int offset;
		final List<Piece> pieces = new ArrayList<Piece>();
		private Piece dragged = null;
		private float grabX, grabY, scale = 1;
		private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		Board(Bitmap picture, Difficulty difficulty) {
			super(PuzzleSolveActivity.this);
			this.picture = picture;
			offset = difficulty.getOffset();
			int width = picture.getWidth(), height = picture.getHeight();
			int cols = Math.max(1, Math.round((float) width / difficulty.pieceSize()));
			int rows = Math.max(1, Math.round((float) height / difficulty.pieceSize()));
			Random random = new Random();
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					Piece piece = new Piece(new Rect(col * width / cols, row * height / rows,
							(col + 1) * width / cols, (row + 1) * height / rows));
					piece.x = random.nextInt(width - piece.home.width() + 1);
					piece.y = random.nextInt(height - piece.home.height() + 1);
					pieces.add(piece);
				}
			}
			Collections.shuffle(pieces, random);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			scale = Math.min((float) w / picture.getWidth(), (float) h / picture.getHeight());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.BLACK);
			canvas.scale(scale, scale);
			paint.setColor(Color.DKGRAY);
			canvas.drawRect(0, 0, picture.getWidth(), picture.getHeight(), paint);
			for (Piece piece : pieces) {
				canvas.drawBitmap(picture, piece.home, piece.bounds(), paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX() / scale, y = event.getY() / scale;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				for (int i = pieces.size() - 1; i >= 0 && dragged == null; i--) {
					Piece piece = pieces.get(i);
					if (!piece.placed && piece.bounds().contains(x, y)) {
						dragged = piece;
					}
				}
				if (dragged != null) {
					pieces.remove(dragged);
					pieces.add(dragged);
					grabX = x - dragged.x;
					grabY = y - dragged.y;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (dragged != null) {
					dragged.x = x - grabX;
					dragged.y = y - grabY;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragged != null && Math.abs(dragged.x - dragged.home.left) <= offset
						&& Math.abs(dragged.y - dragged.home.top) <= offset) {
					dragged.x = dragged.home.left;
					dragged.y = dragged.home.top;
					dragged.placed = true;
					pieces.remove(dragged);
					pieces.add(0, dragged);
					if (isSolved()) {
						solved();
					}
				}
				dragged = null;
				break;
			}
			invalidate();
			return true;
		}

		boolean isSolved() {
			for (Piece piece : pieces) {
				if (!piece.placed) {
					return false;
				}
			}
			return true;
		}
	}
}
