/*
 * Retries loading the post's large image into the detail image view, handing the reload icon view
 * to the loader.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.ImageSize
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.ImageUtils

class ImageReloadClickListener(
    private val post: Post,
    private val observer: PostDetailObserver
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The activity may be null here; requireView throws if the fragment has no view.
        ImageUtils.loadImgPostWithThumb(
            observer.fragment.activity,
            post.image,
            observer.fragment.requireView().findViewById(R.id.img_post),
            ImageSize.LARGE,
            observer.fragment.requireView().findViewById(R.id.img_reload_icon)
        )
    }
}
