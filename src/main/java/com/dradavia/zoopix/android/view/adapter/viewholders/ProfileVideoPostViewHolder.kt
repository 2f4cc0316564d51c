/*
 * Lets a profile video start playing only when enough of it is on screen.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

import android.view.View
import im.ene.toro.ToroPlayer
import im.ene.toro.ToroUtil

class ProfileVideoPostViewHolder(view: View) : VideoPostViewHolder(view) {
    /**
     * Playing needs more than 0.7 of the player's area visible inside the parent, and
     * canPlayVideos set.
     */
    override fun wantsToPlay(): Boolean =
        ToroUtil.visibleAreaOffset(this as ToroPlayer, itemView.parent) > 0.7 && canPlayVideos
}
