/*
 * Narrows Glide's RequestManager so that the request builders it hands out are typed as
 * GlideRequest, and so that default options are stored through a GlideOptions wrapper. The as
 * method is where builders are created. Glide's inherited asBitmap, asGif, asDrawable, asFile,
 * load and download paths all go through it, so each override here can cast the parent's result to
 * GlideRequest. The two default-option overrides only narrow the return type for chaining.
 * setRequestOptions converts plain options before the parent keeps them.
 */
package com.dradavia.zoopix.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * {@link RequestManager} that hands out {@link GlideRequest} builders.
 */
public class GlideRequests extends RequestManager {

    /**
     * Passes everything to RequestManager. During that construction the parent stores its starting
     * defaults through setRequestOptions, so the override below already runs here.
     */
    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                            @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Creates a {@link GlideRequest} for the given resource class.
     */
    @NonNull
    @Override
    @CheckResult
    public <ResourceType> GlideRequest<ResourceType> as(
            @NonNull Class<ResourceType> resourceClass) {
        // Binds the new builder to this manager and its context, so the builder's loads follow
        // this manager's lifecycle.
        return new GlideRequest<ResourceType>(glide, this, resourceClass, context);
    }

    /**
     * Merges the options into the current defaults and returns this same manager. The cast only
     * restores the subclass type for chaining.
     */
    @Override
    @NonNull
    public GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }

    /**
     * Replaces the defaults instead of merging them. The parent hands them to setRequestOptions
     * below, so they go through the GlideOptions conversion.
     */
    @Override
    @NonNull
    public GlideRequests setDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    /**
     * The parent builds this with as(Bitmap.class) plus bitmap decoding, so the object really is a
     * GlideRequest and the cast holds.
     */
    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Bitmap> asBitmap() {
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<GifDrawable> asGif() {
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> asDrawable() {
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    /**
     * Each load overload goes through asDrawable and then sets the model, so the result is a
     * Drawable request. A null model is accepted and passed on unchanged.
     */
    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
        return (GlideRequest<Drawable>) super.load(bitmap);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
        return (GlideRequest<Drawable>) super.load(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable String string) {
        return (GlideRequest<Drawable>) super.load(string);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable Uri uri) {
        return (GlideRequest<Drawable>) super.load(uri);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable File file) {
        return (GlideRequest<Drawable>) super.load(file);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@DrawableRes @RawRes @Nullable Integer resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    @Deprecated
    @Override
    @CheckResult
    public GlideRequest<Drawable> load(@Nullable URL url) {
        return (GlideRequest<Drawable>) super.load(url);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable byte[] bytes) {
        return (GlideRequest<Drawable>) super.load(bytes);
    }

    /**
     * Catch-all for model types without a dedicated overload. Glide picks the loader from the
     * model's runtime class when the request runs.
     */
    @Override
    @CheckResult
    @NonNull
    public GlideRequest<Drawable> load(@Nullable Object model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    /**
     * downloadOnly, download and asFile all produce File requests. download loads the model onto a
     * downloadOnly builder.
     */
    @Override
    @CheckResult
    @NonNull
    public GlideRequest<File> downloadOnly() {
        return (GlideRequest<File>) super.downloadOnly();
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<File> download(@Nullable Object model) {
        return (GlideRequest<File>) super.download(model);
    }

    @Override
    @CheckResult
    @NonNull
    public GlideRequest<File> asFile() {
        return (GlideRequest<File>) super.asFile();
    }

    /**
     * Stores the options as {@link GlideOptions}, wrapping plain {@link RequestOptions} first.
     */
    @Override
    protected void setRequestOptions(@NonNull RequestOptions requestOptions) {
        // Options that are already GlideOptions are stored as they are. Otherwise their settings
        // are applied onto a fresh GlideOptions and that result is stored; for example, a
        // RequestOptions with a placeholder becomes a GlideOptions with the same placeholder.
        if (requestOptions instanceof GlideOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new GlideOptions().apply(requestOptions));
        }
    }
}
