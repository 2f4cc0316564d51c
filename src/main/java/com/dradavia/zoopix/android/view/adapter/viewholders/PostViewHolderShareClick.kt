/*
 * Sends a share click to the listener with the post and its analytics source; when no listener is
 * set, the click does nothing.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

import android.view.View
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.view.adapter.interfaces.ShareOptionsListener

internal class PrivateShareClickListener(
        private val shareListener: ShareOptionsListener?,
        private val post: Post,
        private val source: AnalyticsUtils.ShareSource) : View.OnClickListener {
    override fun onClick(v: View?) {
        shareListener?.onSharePost(post, source)
    }
}
