/*
 * Share callbacks, one for a post that may be null and one for the user's own profile, each
 * carrying an AnalyticsUtils.ShareSource value.
 */
package com.dradavia.zoopix.android.view.adapter.interfaces

import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.util.AnalyticsUtils

interface ShareOptionsListener {
    fun onSharePost(post: Post?, source: AnalyticsUtils.ShareSource)
    fun onShareMyProfile(source: AnalyticsUtils.ShareSource)
}
