/*
 * Stands in for AndroidPhotoFilters' SaturationSubfilter
 * (com.zomato.photofilters.imageprocessors.subfilters): moves each pixel's colour away from or
 * towards its grey (luma). As the app's callers use it, the level runs 0..3 with 1.5 as unchanged:
 * 0 gives grey, 3 doubles the saturation.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.Pixels;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class SaturationSubfilter implements SubFilter {
    private static final float NEUTRAL_LEVEL = 1.5f;
    private final float factor;

    public SaturationSubfilter(float level) {
        this.factor = level / NEUTRAL_LEVEL;
    }

    @Override
    public Bitmap process(Bitmap image) {
        return Pixels.apply(image, rgb -> {
            float luma = 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2];
            for (int i = 0; i < 3; i++) rgb[i] = luma + (rgb[i] - luma) * factor;
        });
    }
}
