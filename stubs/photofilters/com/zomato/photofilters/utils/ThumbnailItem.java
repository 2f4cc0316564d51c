/*
 * Stands in for AndroidPhotoFilters' ThumbnailItem (com.zomato.photofilters.utils): a preview
 * image with the filter it shows and that filter's name.
 */
package com.zomato.photofilters.utils;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.Filter;

public class ThumbnailItem {
    public String filterName;
    public Bitmap image;
    public Filter filter = new Filter();
}
