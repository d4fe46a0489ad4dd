package com.lorrador.whiskyfeed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;

/**
 * Decodes an image file scaled down so that its width is at most maxWidth, keeping its aspect
 * ratio. Narrower images keep their size.
 */
public class BitmapScaler {

	private final File mFile;
	private final int mMaxWidth;

	public BitmapScaler(File file, int maxWidth) {
		mFile = file;
		mMaxWidth = maxWidth;
	}

	public Bitmap getScaled() throws IOException {
		if (!mFile.canRead()) {
			throw new IOException("Cannot read " + mFile);
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mFile.getAbsolutePath(), bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			throw new IOException("Not an image: " + mFile);
		}
		// Halving while the result stays at least maxWidth wide keeps the decode small; the final
		// scale below gives the exact width.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (bounds.outWidth / (options.inSampleSize * 2) >= mMaxWidth) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath(), options);
		if (bitmap == null) {
			throw new IOException("Cannot decode " + mFile);
		}
		if (bitmap.getWidth() <= mMaxWidth) {
			return bitmap;
		}
		int height = Math.max(1, Math.round((float) bitmap.getHeight() * mMaxWidth / bitmap.getWidth()));
		return Bitmap.createScaledBitmap(bitmap, mMaxWidth, height, true);
	}
}
