package com.selvivo.webbopuzzle;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.imageprocess.AsyncLoader;
import com.imageprocess.FileCache;
import com.selvivo.puzzlelibrary.PuzzleSolveActivity;

/**
 * Shows the picture at grid position "extra_image" and plays it as a puzzle at the difficulty
 * that the user picks.
 */
public class ImageDetailActivity extends Activity implements View.OnClickListener {

	private String url;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		url = new FileCache(this).getFiles().get(getIntent().getIntExtra("extra_image", 0));
		new AsyncLoader(this).load((ImageView) findViewById(R.id.image), url, false, false, null, -1, -1, -1, false);
		findViewById(R.id.easy).setOnClickListener(this);
		findViewById(R.id.medium).setOnClickListener(this);
		findViewById(R.id.hard).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (ResponsiveUIActivity.mPlayerResposiveUI.isPlaying()) {
			ResponsiveUIActivity.mPlayerResposiveUI.pause();
		}
		Intent intent = new Intent(this, PuzzleSolveActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("difficulty", (String) v.getTag());
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (prefs.getBoolean("sound", true) && !ResponsiveUIActivity.mPlayerResposiveUI.isPlaying()) {
			ResponsiveUIActivity.mPlayerResposiveUI.start();
		}
	}
}
