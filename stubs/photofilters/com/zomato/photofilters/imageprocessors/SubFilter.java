/*
 * Stands in for AndroidPhotoFilters' SubFilter (com.zomato.photofilters.imageprocessors): one
 * pixel operation of a Filter. Works in place on a mutable ARGB_8888 bitmap and returns it.
 */
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

public interface SubFilter {
    Bitmap process(Bitmap image);
}
