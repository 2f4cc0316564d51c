package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.ImageSize
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.ImageUtils

/**
 * Listener that gets attached on the reload image button when a post fails to load.
 * It explicitly tries to re-load the post's image with [post].
 */
class PostImageReloadClickListener(private val post: Post, private val observer: PostDetailObserver) : View.OnClickListener {
    override fun onClick(v: View) {
        // Reloads into the fragment's current img_post view and passes the reload icon along;
        // requireView() throws if the fragment's view is already gone.
        ImageUtils.loadImgPostWithThumb(observer.fragment.activity, post.image,
                observer.fragment.requireView().findViewById(R.id.img_post),
                ImageSize.LARGE,
                observer.fragment.requireView().findViewById(R.id.img_reload_icon)
        )
    }
}
