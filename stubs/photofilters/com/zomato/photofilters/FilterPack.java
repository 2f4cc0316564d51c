/*
 * Stands in for AndroidPhotoFilters' FilterPack (com.zomato.photofilters): the ten named filters
 * the app offers. Each is made here of brightness, contrast and saturation steps and a colour
 * tint, to give it its own look; they are not copies of the original recipes.
 */
package com.zomato.photofilters;

import android.content.Context;
import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.Pixels;
import com.zomato.photofilters.imageprocessors.SubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubfilter;

public final class FilterPack {

    private FilterPack() {
    }

    public static Filter getClarendon(Context context) {
        return filter("Clarendon", 0, 1.25f, 1.9f, 0x4080C0, 0.10f);
    }

    public static Filter getOldManFilter(Context context) {
        return filter("OldMan", 20, 0.9f, 0.6f, 0xA07840, 0.25f);
    }

    public static Filter getMarsFilter(Context context) {
        return filter("Mars", -10, 1.3f, 1.8f, 0xC04020, 0.20f);
    }

    public static Filter getRiseFilter(Context context) {
        return filter("Rise", 25, 0.95f, 1.6f, 0xFFD080, 0.15f);
    }

    public static Filter getStarLitFilter(Context context) {
        return filter("StarLit", -20, 1.4f, 1.2f, 0x203060, 0.15f);
    }

    public static Filter getLimeStutterFilter(Context context) {
        return filter("LimeStutter", 5, 1.1f, 1.7f, 0x80C020, 0.18f);
    }

    public static Filter getHaanFilter(Context context) {
        return filter("Haan", 10, 1.15f, 1.3f, 0x40A080, 0.12f);
    }

    public static Filter getBlueMessFilter(Context context) {
        return filter("BlueMess", 0, 1.1f, 1.4f, 0x2050D0, 0.22f);
    }

    public static Filter getAdeleFilter(Context context) {
        return filter("Adele", 15, 1.05f, 0.0f, 0x000000, 0.0f);
    }

    public static Filter getAudreyFilter(Context context) {
        return filter("Audrey", 0, 1.3f, 0.0f, 0x806040, 0.12f);
    }

    private static Filter filter(String name, int brightness, float contrast, float saturation, int tint, float tintAmount) {
        Filter filter = new Filter(name);
        if (brightness != 0) filter.addSubFilter(new BrightnessSubFilter(brightness));
        filter.addSubFilter(new ContrastSubFilter(contrast));
        filter.addSubFilter(new SaturationSubfilter(saturation));
        if (tintAmount > 0) filter.addSubFilter(new TintSubFilter(tint, tintAmount));
        return filter;
    }

    /** Blends every pixel with one colour by the given amount (0 = none, 1 = all colour). */
    private static final class TintSubFilter implements SubFilter {
        private final float[] tint;
        private final float amount;

        TintSubFilter(int rgb, float amount) {
            this.tint = new float[]{(rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF};
            this.amount = amount;
        }

        @Override
        public Bitmap process(Bitmap image) {
            return Pixels.apply(image, rgb -> {
                for (int i = 0; i < 3; i++) rgb[i] = rgb[i] * (1 - amount) + tint[i] * amount;
            });
        }
    }
}
