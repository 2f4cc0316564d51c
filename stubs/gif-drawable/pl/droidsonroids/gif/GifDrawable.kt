/*
 * Stands in for android-gif-drawable (pl.droidsonroids.gif), whose decoder is native code built for
 * Android devices only. The frames are decoded by Glide's gifdecoder (plain Java) and played on the
 * main looper, as many times as the file's loop count asks; then isRunning turns false.
 */
package pl.droidsonroids.gif

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import com.bumptech.glide.gifdecoder.GifDecoder
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter
import com.bumptech.glide.load.resource.gif.GifBitmapProvider

class GifDrawable(res: Resources, id: Int) : Drawable(), Animatable, Runnable {
    private val decoder = StandardGifDecoder(GifBitmapProvider(BitmapPoolAdapter())).apply {
        res.openRawResource(id).use { read(it.readBytes()) }
    }
    private val handler = Handler(Looper.getMainLooper())
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var frame: Bitmap? = null
    private var loopsPlayed = 0

    @Volatile
    private var running = false

    init {
        // Like the library's drawable, it plays from the start.
        start()
    }

    override fun start() {
        if (running || decoder.frameCount == 0) return
        running = true
        loopsPlayed = 0
        decoder.resetFrameIndex()
        handler.post(this)
    }

    override fun stop() {
        running = false
        handler.removeCallbacks(this)
    }

    override fun isRunning() = running

    /** Shows the next frame for its delay; after the last frame of the last loop, playing ends. */
    override fun run() {
        decoder.advance()
        frame = decoder.nextFrame
        invalidateSelf()
        val delay = decoder.nextDelay.toLong()
        val loops = decoder.totalIterationCount
        if (decoder.currentFrameIndex == decoder.frameCount - 1 &&
            ++loopsPlayed == loops && loops != GifDecoder.TOTAL_ITERATION_COUNT_FOREVER) {
            handler.postDelayed({ running = false }, delay)
        } else {
            handler.postDelayed(this, delay)
        }
    }

    override fun draw(canvas: Canvas) {
        frame?.let { canvas.drawBitmap(it, null, bounds, paint) }
    }

    override fun getIntrinsicWidth() = decoder.width

    override fun getIntrinsicHeight() = decoder.height

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
