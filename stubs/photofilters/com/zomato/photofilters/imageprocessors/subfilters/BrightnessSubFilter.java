/*
 * Stands in for AndroidPhotoFilters' BrightnessSubFilter
 * (com.zomato.photofilters.imageprocessors.subfilters): adds the brightness (the app uses
 * -100..100, 0 = unchanged) to each colour channel.
 */
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.Pixels;
import com.zomato.photofilters.imageprocessors.SubFilter;

public class BrightnessSubFilter implements SubFilter {
    private final int brightness;

    public BrightnessSubFilter(int brightness) {
        this.brightness = brightness;
    }

    @Override
    public Bitmap process(Bitmap image) {
        return Pixels.apply(image, rgb -> {
            for (int i = 0; i < 3; i++) rgb[i] += brightness;
        });
    }
}
