package com.imageprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Decodes pictures off the main thread, from a resource or from the FileCache, scales them to the
 * asked size and hands them to a callback by name or sets them on an ImageView.
 */
public class AsyncLoader {

	public interface Callback {
		void getDrawable(Drawable drawable, String name);
	}

	private Context context;
	private FileCache fileCache;
	private Bitmap loadingBitmap;
	private boolean pauseWork = false;
	private volatile boolean exitTasksEarly = false;
	private final Object pauseWorkLock = new Object();

	public AsyncLoader(Context context) {
		this.context = context;
		fileCache = new FileCache(context);
	}

	public void setLoadingImage(int resId) {
		loadingBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/**
	 * Starts the decoding of resId (fromResource) or of the cached picture of name; width and
	 * height of -1 keep the decoded size. With toCallback the drawable goes to callback with name,
	 * else it is set on view, which shows the loading image until then.
	 */
	public void load(ImageView view, String name, boolean toCallback, boolean fromResource,
			Callback callback, int resId, int width, int height, boolean last) {
		if (!toCallback) {
			view.setTag(name);
			view.setImageBitmap(loadingBitmap);
		}
		new LoadTask(view, name, toCallback ? callback : null, fromResource, resId, width, height)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void setPauseWork(boolean pauseWork) {
		synchronized (pauseWorkLock) {
			this.pauseWork = pauseWork;
			if (!pauseWork) {
				pauseWorkLock.notifyAll();
			}
		}
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
	}

	private class LoadTask extends AsyncTask<Void, Void, Drawable> {

		private ImageView view;
		private String name;
		private Callback callback;
		private boolean fromResource;
		private int resId, width, height;

		LoadTask(ImageView view, String name, Callback callback, boolean fromResource, int resId,
				int width, int height) {
			this.view = view;
			this.name = name;
			this.callback = callback;
			this.fromResource = fromResource;
			this.resId = resId;
			this.width = width;
			this.height = height;
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			synchronized (pauseWorkLock) {
				while (pauseWork && !exitTasksEarly) {
					try {
						pauseWorkLock.wait();
					} catch (InterruptedException e) {
						return null;
					}
				}
			}
			if (exitTasksEarly) {
				return null;
			}
			Bitmap bitmap = fromResource
					? BitmapFactory.decodeResource(context.getResources(), resId)
					: BitmapFactory.decodeFile(fileCache.getFile(name).getPath());
			if (bitmap == null) {
				return null;
			}
			if (width > 0 && height > 0) {
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			}
			return new BitmapDrawable(context.getResources(), bitmap);
		}

		@Override
		protected void onPostExecute(Drawable drawable) {
			if (drawable == null || exitTasksEarly) {
				return;
			}
			if (callback != null) {
				callback.getDrawable(drawable, name);
			} else if (name.equals(view.getTag())) {
				view.setImageDrawable(drawable);
			}
		}
	}
}
