/*
 * Stands in for AndroidPhotoFilters' Filter (com.zomato.photofilters.imageprocessors): a named
 * list of SubFilters applied in the order added. Plain Java on the bitmap's pixels; the native
 * NativeImageProcessor library of the original is not used.
 */
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class Filter {
    public String name;
    private final List<SubFilter> subFilters = new ArrayList<>();

    public Filter() {
    }

    public Filter(String name) {
        this.name = name;
    }

    public void addSubFilter(SubFilter subFilter) {
        subFilters.add(subFilter);
    }

    /** Applies the sub filters to the bitmap (in place when it is mutable ARGB_8888); null stays null. */
    public Bitmap processFilter(Bitmap inputImage) {
        if (inputImage == null) return null;
        Bitmap image = inputImage;
        if (!image.isMutable() || image.getConfig() != Bitmap.Config.ARGB_8888) {
            image = image.copy(Bitmap.Config.ARGB_8888, true);
        }
        for (SubFilter subFilter : subFilters) {
            image = subFilter.process(image);
        }
        return image;
    }
}
