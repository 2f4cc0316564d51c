/*
 * Glide app module, picked up through the annotation. It leaves builder options at their defaults
 * and sends every GlideUrl load through its own OkHttp client.
 */
package com.dradavia.zoopix.android.util

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import okhttp3.OkHttpClient
import java.io.InputStream
import java.util.concurrent.TimeUnit

@GlideModule
class MyAppGlideModule : AppGlideModule() {
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // Apply options to the builder here.
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // Connects must finish within 3 seconds and each read within 5, so a slow image host fails
        // the load rather than stalling it.
        val okHttpClient = OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build()

        val factory = OkHttpUrlLoader.Factory(okHttpClient)
        // replace drops the loaders already registered for GlideUrl to InputStream.
        registry.replace(GlideUrl::class.java, InputStream::class.java, factory)
    }
}
