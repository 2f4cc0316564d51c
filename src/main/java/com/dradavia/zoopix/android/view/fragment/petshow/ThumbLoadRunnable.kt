/*
 * Runnable that loads the post's large image into the detail image view with the reload icon,
 * using an activity fixed at construction.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import androidx.fragment.app.FragmentActivity
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.ImageSize
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.ImageUtils

internal class ThumbLoadRunnable (
    private val activity: FragmentActivity,
    private val post: Post,
    private val observer: PostDetailObserver
) : Runnable {
    /**
     * requireView is evaluated at run time, so the fragment's view must still exist when this
     * runs.
     */
    override fun run() {
        ImageUtils.loadImgPostWithThumb(
            activity,
            post.image,
            observer.fragment.requireView().findViewById(R.id.img_post),
            ImageSize.LARGE,
            observer.fragment.requireView().findViewById(R.id.img_reload_icon)
        )
    }
}
