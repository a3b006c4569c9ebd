/*
 * Decodes a file in two passes: first its bounds only, then its pixels with a power-of-two sample
 * size picked from those bounds and the width and height given at construction.
 */
package com.dravilix.photokeyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files down to about a given size without loading them whole first.
 */
public class ThumbnailLoader {

	private int mWidth;
	private int mHeight;

	public ThumbnailLoader(Context context, int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	/**
	 * @param scaled - true to decode at about the loader's size, false for the full size
	 * @return the decoded image, or null if the file cannot be decoded
	 */
	public Bitmap getBitmap(String path, boolean scaled) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		// If the file cannot be decoded, the bounds are -1, the loop never doubles and the second
		// decode returns null.
		opts.inSampleSize = 1;
		// Halves the decoded size while both sides stay at least the asked size. Example: a
		// 4000x3000 photo asked at 500x500 is decoded at 1000x750.
		while (scaled && opts.outWidth / (opts.inSampleSize * 2) >= mWidth
				&& opts.outHeight / (opts.inSampleSize * 2) >= mHeight) {
			opts.inSampleSize *= 2;
		}
		// Must be reset, or the second call would again return no pixels.
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}
}
