package com.lanviza.utils;

import android.graphics.Bitmap;

public class BitmapUtils {

    /**
     * True when every pixel's colour is black; alpha is not looked at, as a JPEG drops it.
     */
    public static boolean isBlackBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int[] row = new int[width];
        for (int y = 0; y < bitmap.getHeight(); ++y) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int pixel : row) {
                if ((pixel & 0x00FFFFFF) != 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
