/*
 * Stands in for android-gif-drawable's GifImageView (see GifDrawable.kt): an ImageView whose
 * android:src, when it is a GIF file, is played as a GifDrawable.
 */
package pl.droidsonroids.gif

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView

open class GifImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    init {
        val id = attrs?.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0) ?: 0
        if (id != 0 && TypedValue().also { resources.getValue(id, it, true) }.string?.endsWith(".gif") == true) {
            setImageDrawable(GifDrawable(resources, id))
        }
    }
}
