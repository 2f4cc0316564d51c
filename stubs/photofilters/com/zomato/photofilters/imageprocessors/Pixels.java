/*
 * Part of the AndroidPhotoFilters stand-in (com.zomato.photofilters.imageprocessors): runs a
 * per-pixel colour operation over a mutable bitmap, keeping each pixel's alpha.
 */
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

public final class Pixels {

    public interface ColorOperation {
        /** Writes the new red, green and blue (0..255, unclamped) of one pixel into rgb. */
        void apply(float[] rgb);
    }

    private Pixels() {
    }

    public static Bitmap apply(Bitmap image, ColorOperation operation) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] row = new int[width];
        float[] rgb = new float[3];
        for (int y = 0; y < height; y++) {
            image.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                rgb[0] = (pixel >> 16) & 0xFF;
                rgb[1] = (pixel >> 8) & 0xFF;
                rgb[2] = pixel & 0xFF;
                operation.apply(rgb);
                row[x] = (pixel & 0xFF000000) | (clamp(rgb[0]) << 16) | (clamp(rgb[1]) << 8) | clamp(rgb[2]);
            }
            image.setPixels(row, 0, width, 0, y, width, 1);
        }
        return image;
    }

    private static int clamp(float value) {
        return value < 0 ? 0 : value > 255 ? 255 : Math.round(value);
    }
}
