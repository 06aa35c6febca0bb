package com.imageprocess;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Keeps one file per picture url in the app's cache directory. Every saved picture is registered
 * in the default preferences under its own url (key and value alike), and getFiles lists those.
 */
public class FileCache {

	private File cacheDir;
	private SharedPreferences prefs;

	public FileCache(Context context) {
		cacheDir = context.getCacheDir();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	/**
	 * The registered urls whose file is present, sorted so that a position keeps its picture.
	 */
	public ArrayList<String> getFiles() {
		ArrayList<String> urls = new ArrayList<String>();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			if (entry.getKey().equals(entry.getValue()) && getFile(entry.getKey()).exists()) {
				urls.add(entry.getKey());
			}
		}
		Collections.sort(urls);
		return urls;
	}
}
