package com.lanviza.utils;

import android.graphics.Bitmap;

import java.util.Arrays;

public class HashedBitmap {

	private int width;
	private int height;
	private int[] hashedRows;

	/**
	 * Keeps only one Arrays.hashCode per pixel row, so later comparisons need no copy of the
	 * source pixels.
	 */
	public HashedBitmap(Bitmap src) {
		width = src.getWidth();
		height = src.getHeight();
		hashedRows = new int[height];
		int[] row = new int[width];
		for (int y = 0; y < height; ++y) {
			src.getPixels(row, 0, width, 0, y, width, 1);
			hashedRows[y] = Arrays.hashCode(row);
		}
	}

	/**
	 * 
	 * @param to bitmap to compare to
	 * @return true if bitmaps differ
	 */
	public boolean differsFrom(Bitmap to) {

		if (to == null) {
			return true;
		}

		if (width != to.getWidth() || height != to.getHeight()) {
			return true;
		}

		int[] row = new int[width];

		for (int y = 0; y < height; ++y) {
			to.getPixels(row, 0, width, 0, y, width, 1);
			int check = Arrays.hashCode(row);
			// Rows with equal hashes are treated as equal, so differing rows whose hashes collide
			// count as unchanged.
			if (check != hashedRows[y]) {
				return true;
			}
		}

		return false;
	}
}
