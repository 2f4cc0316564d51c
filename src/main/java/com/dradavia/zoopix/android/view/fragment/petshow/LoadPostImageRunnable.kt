/*
 * Loads the post's image at ImageSize.LARGE into the img_post view and hands ImageUtils the
 * img_reload_icon view as well. Both views are looked up through requireView on the observer's
 * parent, so this must run while that view exists.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.ImageSize
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.ImageUtils

internal class LoadPostImageRunnable(
    val activity: FragmentActivity,
    val post: Post,
    val parent: PostDetailObserver
) :
    Runnable {
    override fun run() {
        ImageUtils.loadImgPostWithThumb(
            activity,
            post.image,
            parent.parent.requireView().findViewById<ImageView>(R.id.img_post),
            ImageSize.LARGE,
            parent.parent.requireView().findViewById<ImageView>(R.id.img_reload_icon)
        )
    }

}
