/*
 * Runnable form of the image reload: run loads the post image at large size into img_post, with
 * img_reload_icon also passed to ImageUtils.loadImgPostWithThumb.
 */
package com.dradavia.zoopix.android.view.fragment

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.ImageSize
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.ImageUtils

internal class ReloadImageRunnable(private val activity: FragmentActivity, private val context: Context, private val parent: PostDetailFragmentObserver<*>, private val post: Post) : Runnable {
    override fun run() {
        // requireView is called only when run executes, so running this after the fragment's view
        // is gone throws.
        ImageUtils.loadImgPostWithThumb(activity,
                                        post.image,
                                        parent.fragment.requireView().findViewById(R.id.img_post),
                                        ImageSize.LARGE,
                                        parent.fragment.requireView().findViewById(R.id.img_reload_icon))
    }
}
