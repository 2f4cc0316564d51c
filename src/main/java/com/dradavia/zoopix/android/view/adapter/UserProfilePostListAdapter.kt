/*
 * Reuses PostListAdapter for a profile's post list, passing its arguments through with the flag
 * fixed to false. The only change is the holder used for video posts.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.View
import com.dradavia.zoopix.android.view.adapter.interfaces.ShareOptionsListener
import com.dradavia.zoopix.android.view.adapter.viewholders.ProfileVideoPostViewHolder
import com.dradavia.zoopix.android.view.adapter.viewholders.VideoPostViewHolder
import com.dradavia.zoopix.android.view.fragment.profile.ProfilePostListFragment

class UserProfilePostListAdapter (menuListener: ProfilePostListFragment,
                                  shareOptionsListener: ShareOptionsListener,
                                  screenName: String, retry: () -> Unit,
                                  errorListener: (error: String) -> Unit) :
    PostListAdapter(menuListener, shareOptionsListener, retry, screenName,
                    false, errorListener) {

    /**
     * Video rows get a ProfileVideoPostViewHolder here instead of the base adapter's holder.
     */
    override fun getVideoPostViewHolder(view: View): VideoPostViewHolder {
        return ProfileVideoPostViewHolder(view)
    }
}
