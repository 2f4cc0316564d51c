/*
 * Stands in for AndroidPhotoFilters' ContrastSubFilter
 * (com.zomato.photofilters.imageprocessors.subfilters): scales each colour channel's distance from
 * mid grey by the contrast (1 = unchanged, below 1 flatter, above 1 stronger).
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.Pixels;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class ContrastSubFilter implements SubFilter {
    private final float contrast;

    public ContrastSubFilter(float contrast) {
        this.contrast = contrast;
    }

    @Override
    public Bitmap process(Bitmap image) {
        return Pixels.apply(image, rgb -> {
            for (int i = 0; i < 3; i++) rgb[i] = (rgb[i] - 128f) * contrast + 128f;
        });
    }
}
