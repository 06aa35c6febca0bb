package com.google.bitmapfun;

import android.content.Context;
import android.widget.ImageView;

/**
 * The ImageView that the image grid creates for each cell.
 */
public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context) {
		super(context);
	}
}
