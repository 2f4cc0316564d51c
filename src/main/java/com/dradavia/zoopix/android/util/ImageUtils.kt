/*
 * Image helpers built on Glide and the Android graphics APIs: loading avatars and post images into
 * views with circle crops, tiny thumbnails and placeholders; cropping a loaded bitmap to the
 * region visible in a PhotoView; scaling and center-squaring bitmaps for avatars; writing bitmaps
 * to files and returning path-based Uris; grabbing video frames; and resolving content Uris to
 * file paths. getScaledAvatarImageUriFromPath chains a waiting Glide load, getScaledBitmap and a
 * center crop before writing a PNG. The object keeps no mutable state, only three constants that
 * the cropping and scaling code reads.
 */
package com.dradavia.zoopix.android.util

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.VectorDrawable
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.bitmap
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.Avatar
import com.dradavia.zoopix.android.model.ImageSize
import com.dradavia.zoopix.android.model.PostImage
import com.dradavia.zoopix.android.network.api.ServiceGenerator

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlin.jvm.JvmStatic
import kotlin.math.abs

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.windowManager

import timber.log.Timber
import java.net.URI

object ImageUtils {

    /**
     * Each OutOfMemoryError retry in getCroppedBitmap divides both sides by this factor, e.g.
     * 1000x800 becomes 800x640.
     */
    val REDUCTION_SCALE = 1.25
    /**
     * Retry floor for getCroppedBitmap: once either side is at or below 240 pixels, cropping gives
     * up instead of shrinking again.
     */
    val MIN_IMAGE_SIZE_PIXELS = 240
    /**
     * Target length of the shorter side in getScaledBitmap.
     */
    val AVATAR_SIZE = 200

    /**
     * Loads the uri as a full bitmap, bypassing the disk cache, and crops it to what photoView
     * currently shows at its zoom and pan. The outcome arrives through result(bitmap, error,
     * fail); fail is true only when memory runs out below the minimum size. submit() runs the
     * request without a view target. If the resource or displayRect is null, result is never
     * called.
     */
    @JvmStatic
    fun getCroppedBitmap(context: Context, uri: String, photoView: PhotoView, result: (bitmap: Bitmap?, error: Error?, fail: Boolean) -> Unit) {

        GlideApp.with(context)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .load(uri)
                .listener(object : RequestListener<Bitmap> {
                    override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {

                        resource?.let { bitmap ->

                            val photoViewAttacher = photoView.attacher
                            // displayRect is the drawable's rectangle in view coordinates after
                            // zoom; left and top go negative once the image is panned past the
                            // view's origin.
                            val displayRect = photoViewAttacher.displayRect
                            val currentScale = photoViewAttacher.scale

                            // View pixels per bitmap pixel at the current zoom, measured along the
                            // axis that limits the fit. Example: bitmap 2000x1000, view 1000x1000,
                            // scale 2: 2.0 > 1.0, so the ratio is 1 / (2000 / 1000 / 2) = 1.
                            val resizeRatio = if (bitmap.width.toFloat() / bitmap.height.toFloat() >
                                    photoView.width.toFloat() / photoView.height.toFloat())
                                1 / (bitmap.width.toFloat() / photoView.width.toFloat() /
                                        currentScale) else 1 / (bitmap.height.toFloat() /
                                    photoView.height.toFloat() / currentScale)

                            // The rectangle is mutated in place into the crop region in bitmap
                            // pixels: the negated view offset becomes the crop origin, and the
                            // size is the view size in bitmap pixels. Example: left -500, ratio 1,
                            // view 1000 wide gives a crop from 500 to 1500.
                            displayRect?.apply {
                                // Bitmap cropRect position
                                left = -left / resizeRatio
                                top = -top / resizeRatio
                                // Bitmap cropRect width & height
                                right = left + photoView.width / resizeRatio
                                bottom = top + photoView.height / resizeRatio
                                // vertical
                                if (top < 0) {
                                    // A positive offset, where the image sits inside the view,
                                    // yields a negative top; it is clamped to 0 and bottom drops
                                    // by the same amount. Example: top -100, bottom 900 becomes 0
                                    // to 800.
                                    bottom -= abs(top)
                                    top = 0f
                                }
                                // horizontal
                                if (left < 0) {
                                    // Same clamp horizontally: left -100 and right 900 become 0
                                    // and 800.
                                    right -= abs(left)
                                    left = 0f
                                }

                                // Doubles let the repeated division by REDUCTION_SCALE keep
                                // fractions between retries.
                                var width = (right - left).toDouble()
                                var height = (bottom - top).toDouble()

                                var bmp: Bitmap? = null
                                // Shrink the target size until the bitmap fits in memory
                                while (true) {
                                    // The loop ends only on a successful allocation or on the
                                    // give-up branch below; each OutOfMemoryError shrinks both
                                    // sides and tries again.
                                    try {
                                        bmp = Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888)
                                        break
                                    } catch (e: OutOfMemoryError) {

                                        // Returning false lets Glide deliver the resource to its
                                        // own future as usual even though the caller was told of
                                        // the failure.
                                        if (height <= MIN_IMAGE_SIZE_PIXELS || width <= MIN_IMAGE_SIZE_PIXELS) {
                                            result(null, Error(context.getString(R.string.upload_image_failed)), true)
                                            return false
                                        }

                                        width /= REDUCTION_SCALE
                                        height /= REDUCTION_SCALE
                                    }
                                }

                                bmp?.let {
                                    val canvas = Canvas(it)
                                    // The full crop rectangle of the source is drawn into the
                                    // whole output, so after a reduction the picture is scaled
                                    // down rather than cut off.
                                    canvas.drawBitmap(resource,
                                            Rect(left.toInt(),
                                                    top.toInt(),
                                                    right.toInt(),
                                                    bottom.toInt()),
                                            Rect(0, 0, width.toInt(), height.toInt()),
                                            null)
                                    result(it, null, false)
                                }
                            }
                        }
                        return false
                    }

                    // Load errors report fail as false together with Glide's message.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                        // Logging happens only when a Timber tree is planted.
                        if (Timber.treeCount() > 0)
                            Timber.e(e, e?.message.toString())
                        result(null, Error(e?.localizedMessage), false)
                        return false
                    }

                }).submit()
    }

    /**
     * Returns a frame of the video at filePath, or null when the retriever cannot read the file or
     * finds no frame.
     */
    @JvmStatic
    fun createVideoThumbnail(filePath: String): Bitmap? {
        val retriever = MediaMetadataRetriever()
        var bitmap: Bitmap? = null
        try {
            retriever.setDataSource(filePath)
            // A negative time asks the retriever for a frame it picks itself rather than one at a
            // set position.
            bitmap = retriever.getFrameAtTime(-1)
        } catch (e: IllegalArgumentException) {
            if (Timber.treeCount() > 0)
                Timber.e(e, "Failed get video thumbnail. createVideoThumbnail. IllegalArgumentException: " + e.message)
        } catch (e: RuntimeException) {
            if (Timber.treeCount() > 0)
                Timber.e(e, "Failed get video thumbnail. createVideoThumbnail. RuntimeException: " + e.message)
        } finally {
            try {
                // Release runs on every path; its own RuntimeException is swallowed so that it
                // cannot hide the result.
                retriever.release()
            } catch (e: RuntimeException) {
                // Do nothing.
            }
        }

        if (bitmap == null)
            return null

        // Target size equals the frame's own size, so dimensions stay the same;
        // OPTIONS_RECYCLE_INPUT frees the input if a new bitmap is made, so only the returned
        // bitmap is valid.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap,
                bitmap.width,
                bitmap.height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT)

        return bitmap
    }

    /**
     * Scales on a background thread via doAsync and hands the result to onDone on the UI thread.
     * Height is the display width minus three margin_8 dimensions; width keeps the aspect ratio.
     * Example: display 1080, margin 8 px gives 1056 high; a 4000x3000 bitmap becomes 1408x1056. A
     * recycled bitmap means onDone is never called.
     */
    @JvmStatic
    fun createBitmapPreview(context: Context?, bitmap: Bitmap, onDone: (Bitmap) -> Unit) {
        doAsync {
            var thumbImage: Bitmap

            if (!bitmap.isRecycled) {
                val displaymetrics = DisplayMetrics()
                context?.windowManager?.defaultDisplay?.getMetrics(displaymetrics)

                val wDisplay = displaymetrics.widthPixels.toFloat() - (context?.resources?.getDimension(R.dimen.margin_8)
                        ?: 0f) * 3

                val ratio = bitmap.width.toFloat() / bitmap.height.toFloat()

                thumbImage = Bitmap.createScaledBitmap(bitmap,
                        (wDisplay * ratio).toInt(),
                        wDisplay.toInt(), false)

                uiThread {
                    onDone(thumbImage)
                }
            }
        }
    }

    /**
     * Scales so the shorter side is AVATAR_SIZE, keeping the aspect ratio; a shorter side already
     * at or below 200 keeps its size. Example: 800x400 gives ratio 50, so the result is 400x200.
     * Squares take the width branch; a recycled source returns null.
     */
    @JvmStatic
    fun getScaledBitmap(srcBitmap: Bitmap): Bitmap? {
        var bitmapFinal: Bitmap? = null
        if (!srcBitmap.isRecycled) {
            var width = srcBitmap.width.toDouble()
            var height = srcBitmap.height.toDouble()

            if (width >= height) {
                if (height > AVATAR_SIZE) {
                    // The ratio is a percentage, hence the later multiplication by 0.01.
                    val ratio = AVATAR_SIZE * 100 / height
                    height = AVATAR_SIZE.toDouble()
                    width *= ratio * 0.01
                }
                bitmapFinal = Bitmap.createScaledBitmap(srcBitmap, width.toInt(),
                        height.toInt(), false)
            } else {
                if (width > AVATAR_SIZE) {
                    val ratio = AVATAR_SIZE * 100 / width
                    width = AVATAR_SIZE.toDouble()
                    height *= ratio * 0.01
                }
                bitmapFinal = Bitmap.createScaledBitmap(srcBitmap, width.toInt(),
                        height.toInt(), false)
            }
        }
        return bitmapFinal
    }

    /**
     * A path starting with a slash replaces any path in apiBaseUrl under URI resolution, keeping
     * only its scheme and host. A null petId returns a fixed fallback image address.
     */
    @JvmStatic
    fun getPetAvatarUrl(petId: Int?, size: String = "xsmall"): String {
        return if (petId != null)
            URI(ServiceGenerator.apiBaseUrl).resolve("/p/profile/$petId/avatar?size=$size").toString()
        else
            "https://cdn.example/sendbird/avatar.png"
    }

    /**
     * Writes the bitmap as quality-100 JPEG into a new temp file with the prefix crop in the
     * external storage root. The returned Uri is parsed from a bare path and has no scheme. Write
     * errors are logged and the path is still returned; an IOException from creating the file
     * propagates.
     */
    fun getBitmapTempUri(bitmap: Bitmap): Uri {

        //create a file to write bitmap data
        val f = File.createTempFile("crop", "jpg", Environment.getExternalStorageDirectory())

        try {

            val fo = FileOutputStream(f) //write the bytes in file
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fo)
            fo.close()

        } catch (e: Exception) {
            e.printStackTrace()
            if (Timber.treeCount() > 0)
                Timber.e(e, "Failed get jpeg. getBitmapTempUri. Exception: " + e.message)
        }

        return Uri.parse(f.absolutePath)
    }

    /**
     * Queries the MediaStore DATA column for the Uri and returns the first row's value. A null
     * cursor or any exception yields null; the finally block closes the cursor on every path.
     */
    fun getRealPathFromURI(context: Context, contentUri: Uri): String? {
        var cursor: Cursor? = null
        try {
            val proj = arrayOf(MediaStore.Images.Media.DATA)
            cursor = context.contentResolver.query(contentUri, proj, null, null, null)
            if (cursor != null) {
                val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                cursor.moveToFirst()
                return cursor.getString(columnIndex)
            }
            return null
        } catch (e: Exception) {
            if (Timber.treeCount() > 0)
                Timber.e(e, "getRealPathFromURI Exception : " + e.localizedMessage)
            return null
        } finally {
            cursor?.close()
        }

    }

    /**
     * Circle-crops the image into view, using the same drawable for loading and error. useCache
     * picks RESOURCE, which caches the transformed result, or NONE. A null view does nothing.
     */
    @JvmStatic
    fun loadAvatar(context: Context, url: String?, view: ImageView?, useCache: Boolean = true, @DrawableRes placeHolderId: Int = R.drawable.ic_avatar_profile_lightgrey) {
        view?.let {
            if (useCache) {
                GlideApp.with(context)
                        .load(url)
                        .apply(RequestOptions.circleCropTransform()
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                        .placeholder(placeHolderId)
                        .error(placeHolderId)
                        .into(it)
            } else {
                GlideApp.with(context)
                        .load(url)
                        .apply(RequestOptions.circleCropTransform()
                                .diskCacheStrategy(DiskCacheStrategy.NONE))
                        .placeholder(placeHolderId)
                        .error(placeHolderId)
                        .into(it)
            }
        }
    }

    /**
     * The main request loads avatar.medium; a thumbnail request, with "5x5" substituted for every
     * "medium" in the URL and no disk cache, shows first. Unlike loadAvatar, placeHolderId comes
     * before useCache, which matters for positional callers.
     */
    @JvmStatic
    fun loadAvatarWithThumb(context: Context, avatar: Avatar?, view: ImageView?, placeHolderId: Int = R.drawable.ic_avatar_profile_lightgrey, useCache: Boolean = true) {
        view?.let {

            val requestOptions =
                    if (useCache)
                        RequestOptions.circleCropTransform().diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    else
                        RequestOptions.circleCropTransform().diskCacheStrategy(DiskCacheStrategy.NONE)


            GlideApp.with(context)
                    .load(avatar?.medium)
                    .apply(requestOptions)
                    .placeholder(placeHolderId)
                    .thumbnail(
                            GlideApp.with(context)
                                    .load(avatar?.medium?.replace("medium", "5x5"))
                                    .apply(RequestOptions.circleCropTransform())
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    )
                    .error(placeHolderId)
                    .into(it)
        }
    }

    /**
     * reloadView is hidden before anything else, even when a null context or view returns early.
     * The URL follows imageSize, and the thumbnail uses xsmall with "5x5" substituted.
     */
    fun loadImgPostWithThumb(context: Context?, image: PostImage?, view: ImageView?, imageSize: ImageSize, reloadView: ImageView? = null) {
        reloadView?.gone()

        if (context == null || view == null)
            return

        GlideApp.with(context)
                .load(when (imageSize) {
                    ImageSize.XSMALL -> image?.xsmall
                    ImageSize.SMALL -> image?.small
                    ImageSize.MEDIUM -> image?.medium
                    ImageSize.LARGE -> image?.large
                })
                .placeholder(R.drawable.post_loading)
                .thumbnail(
                        GlideApp.with(context)
                                .load(image?.xsmall?.replace("xsmall", "5x5"))
                                .centerInside()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                )
                .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(drawable: Drawable?, model: Any?, target: Target<Drawable>?, source: DataSource?, isFirstResource: Boolean): Boolean {
                        reloadView?.gone()
                        return false
                    }

                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        reloadView?.visible()
                        // Returning true on failure stops Glide from updating the view itself;
                        // only reloadView is shown.
                        return true
                    }
                })
                .into(view)

    }

    /**
     * onSuccess runs only once the resource is ready; on failure deleted_image is shown and
     * onSuccess is not called.
     */
    fun loadBestInShowImgPost(context: Context, url: String?, view: ImageView, onSuccess: () -> Unit) {
        GlideApp.with(context)
                .load(url)
                .placeholder(R.drawable.post_loading)
                .error(R.drawable.deleted_image)
                .listener(object : RequestListener<Drawable> {
                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        onSuccess()
                        return false
                    }

                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        return false
                    }
                })
                .into(view)
    }

    /**
     * Waits on Glide's future for the bitmap, so it must run off the main thread. It then scales
     * the bitmap to a 200-pixel short side and crops a centered square. The square is written as
     * PNG to avatar.png in the app's external pictures folder, replacing the previous file.
     * Returns null if scaling yields nothing or compression throws IOException.
     */
    fun getScaledAvatarImageUriFromPath(context: Context, path: String): Uri? {

        val bitmap = GlideApp.with(context).asBitmap().load(path).submit().get()

        getScaledBitmap(bitmap)?.let { bitmapScaled ->

            val width = bitmapScaled.width
            val height = bitmapScaled.height
            val convertedBitmap: Bitmap

            // Offsets center the square: a 400x200 bitmap starts at x = 200 - 100 = 100 and yields
            // 200x200.
            convertedBitmap = if (width >= height) {
                //if width >= height  crop from center horizontally
                Bitmap.createBitmap(
                        bitmapScaled,
                        width / 2 - height / 2,
                        0,
                        height,
                        height
                )
            } else {
                // crop from center vertically
                Bitmap.createBitmap(
                        bitmapScaled,
                        0,
                        height / 2 - width / 2,
                        width,
                        width
                )
            }

            val fileAvatar = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString() + "/avatar.png")

            // The stream opens outside the try, so a failure to open throws instead of returning
            // null; use closes it after compressing.
            val fOut = FileOutputStream(fileAvatar)

            return try {
                fOut.use { convertedBitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                Uri.parse(fileAvatar.absolutePath)
            } catch (e: IOException) {
                if (Timber.treeCount() > 0)
                    Timber.e(e, "Could not compress avatar. error: " + e.localizedMessage + " - cause: " + e.cause?.localizedMessage)
                null
            }
        }

        return null
    }

    /**
     * BitmapDrawable resources are decoded afresh from the resource id, and vectors go through the
     * bitmap extension. Any other type, or a null drawable, throws IllegalArgumentException.
     */
    fun getBitmap(context: Context, @DrawableRes drawableId: Int): Bitmap {
        val drawable = ContextCompat.getDrawable(context, drawableId)
        return when (drawable) {
            is BitmapDrawable -> BitmapFactory.decodeResource(context.resources,
                    drawableId)
            is VectorDrawable -> drawable.bitmap
            else -> throw IllegalArgumentException("unsupported drawable type")
        }
    }
}
