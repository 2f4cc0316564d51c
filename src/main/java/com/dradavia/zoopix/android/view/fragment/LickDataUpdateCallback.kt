/*
 * Handles the server reply to a lick request for a post. The fragment passed to invoke is not
 * used; all work goes through the listener's outer post and fragment.
 */
package com.dradavia.zoopix.android.view.fragment

import com.dradavia.zoopix.android.util.AnalyticsUtils
import org.jetbrains.anko.AnkoAsyncContext
import retrofit2.Response

internal class LickDataUpdateCallback(
    private val response: Response<*>,
    private val listener: LickListenerInner,
    private val asyncContext: AnkoAsyncContext<*>
) : (PostDetailFragment) -> Unit {
    override fun invoke(fragment: PostDetailFragment) {
        // A failed reply undoes the lick on the post (liked false, count lowered by one, e.g. 5 to
        // 4) and redraws the lick data.
        if (!response.isSuccessful) {
            listener.outer.post.liked = false
            listener.outer.post.licksCount -= 1
            listener.outer.fragment.updateLickData(listener.outer.post)
        } else {
            // Only a successful reply is logged to analytics, with owner, pet and post ids.
            AnalyticsUtils.trackCustomEventToDoLick(
                listener.outer.post.posterPetOwnerId,
                listener.outer.post.posterPetId,
                listener.outer.post.id
            )
        }
    }
}
