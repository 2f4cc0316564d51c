/*
 * Hands a click on to the optional share listener, with the post and the analytics share source
 * fixed when the listener was built.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

import android.view.View
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.view.adapter.interfaces.ShareOptionsListener

internal class ShareClickListener(
    private val shareListener: ShareOptionsListener?,
    private val post: Post,
    private val source: AnalyticsUtils.ShareSource
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The clicked view is not used, and with no listener the click does nothing.
        shareListener?.onSharePost(post, source)
    }
}
