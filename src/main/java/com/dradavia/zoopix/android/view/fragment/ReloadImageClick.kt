/*
 * Click listener that reloads the post's image at large size into the fragment's img_post view,
 * passing the img_reload_icon view to ImageUtils.loadImgPostWithThumb alongside it.
 */
package com.dradavia.zoopix.android.view.fragment

import android.content.Context
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.ImageSize
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.ImageUtils

internal class ReloadImageClick(private val activity: FragmentActivity, private val context: Context, private val parent: PostDetailFragmentObserver<*>, private val post: Post) : View.OnClickListener {
    override fun onClick(p0: View?) {
        // Both views are looked up on each click through requireView, so the fragment must still
        // have its view.
        ImageUtils.loadImgPostWithThumb(activity,
                                        post.image,
                                        parent.fragment.requireView().findViewById(R.id.img_post),
                                        ImageSize.LARGE,
                                        parent.fragment.requireView().findViewById(R.id.img_reload_icon))
    }
}
