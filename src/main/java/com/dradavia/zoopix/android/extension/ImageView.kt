package com.dradavia.zoopix.android.extension

import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.util.GlideApp

/**
 * Loads the image to the image view, bring the image from the given model (can be url, Uri, drawable, etc) and
 * displays it as a circle image view (with an optional border with specific color).
 * @param model any kind of glide's supported image identifier (url, Uri, drawable, cursor)
 * @param borderSize optional border size around the image
 * @param borderColor optional border color
 * @param placeHolderId drawable shown when the image can't be loaded
 * @param onResourceLoadedListener optional callback that exposes when the image has been loaded
 */
fun <T> ImageView.loadCircularImage(model: T, borderSize: Float = 0f, @ColorInt borderColor: Int = Color.WHITE,
                                    @DrawableRes placeHolderId: Int = R.drawable.ic_avatar_nav_orange,
                                    onResourceLoadedListener: (() -> Unit)? = null) {
    // The placeholder is used both as Glide's error image and as the fallback when a null bitmap
    // arrives, so a failed or empty load shows the same drawable.
    GlideApp.with(context)
            .asBitmap()
            .load(model)
            .error(placeHolderId)
            .apply(RequestOptions.circleCropTransform())
            .into(object : BitmapImageViewTarget(this@loadCircularImage) {
                override fun setResource(resource: Bitmap?) {
                    // Glide can deliver a null bitmap, for example when the request is cleared;
                    // then no rounded drawable is built.
                    val roundedDrawable = resource?.let { image ->
                        RoundedBitmapDrawableFactory.create(resources, when {
                            // A border is added only for a positive size; zero or negative uses
                            // the bitmap as delivered.
                            borderSize > 0 -> image.createBitmapWithBorder(borderSize, borderColor)
                            else -> image
                        })?.apply {
                            // Circular sets the corner radius to half the shorter side, so the
                            // bordered bitmap is clipped to a circle too.
                            isCircular = true
                        }
                    }

                    setImageDrawable(roundedDrawable ?: AppCompatResources.getDrawable(context, placeHolderId))
                    // Runs after every delivery, including the null case that shows the
                    // placeholder.
                    onResourceLoadedListener?.invoke()
                }
            })
}
