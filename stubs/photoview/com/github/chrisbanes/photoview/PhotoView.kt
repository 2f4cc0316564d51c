/*
 * Stands in for PhotoView (com.github.chrisbanes.photoview): an ImageView that shows its drawable
 * fitted and centred and lets the user pinch-zoom, drag and double-tap zoom it. The zoom state is
 * kept by its PhotoViewAttacher (displayRect, scale).
 */
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

open class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    // Null while ImageView's own constructor runs, which may already set a drawable.
    private var photoAttacher: PhotoViewAttacher? = null

    val attacher: PhotoViewAttacher
        get() = photoAttacher ?: PhotoViewAttacher(this).also { photoAttacher = it }

    init {
        scaleType = ScaleType.MATRIX
        setOnTouchListener(attacher)
        attacher.reset()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        photoAttacher?.reset()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        photoAttacher?.reset()
    }
}
