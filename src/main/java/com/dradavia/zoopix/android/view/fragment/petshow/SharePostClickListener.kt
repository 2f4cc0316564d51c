/*
 * Forwards a share click to the observer's parent, with the pet show post as the analytics source;
 * the clicked view itself is ignored.
 */
package com.dradavia.zoopix.android.view.fragment.petshow

import android.view.View
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.AnalyticsUtils

internal class SharePostClickListener(val post: Post, val parent: PostDetailObserver) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        this.parent.parent.onSharePost(
            post,
            AnalyticsUtils.ShareSource.SourcePetShowPost
        )
    }

}
