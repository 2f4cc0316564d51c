/*
 * Shows a paged list of chat friends with names, avatar and badges, and reports taps on
 * chat-enabled rows to an optional selection listener. The inner holder reads the adapter's
 * listener field only when a row is tapped, so a listener set after binding still takes effect.
 */
package com.dradavia.zoopix.android.sendbird.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.ChatFriend
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.view.adapter.NetworkAwarePagedAdapter
import com.dradavia.zoopix.android.view.adapter.diff.ChatFriendDiffCallback

/**
 * The retry lambda goes straight to the base adapter, paired with a diff callback for ChatFriend
 * items.
 */
class SelectableUserListAdapter( retry: () -> Unit ) :
        NetworkAwarePagedAdapter<ChatFriend>(retry, ChatFriendDiffCallback()) {

    /**
     * Until this is set, taps on enabled rows do nothing.
     */
    internal var mListener: OnItemSelectedListener? = null

    fun setOnItemSelectedListener(listener: OnItemSelectedListener) {
        mListener = listener
    }

    /**
     * Every row uses one layout whatever the viewType; the view is not attached here because the
     * RecyclerView attaches it itself.
     */
    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemHolderView = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_selectable_user, parent, false)
        return SelectableUserHolder(itemHolderView)
    }

    /**
     * Only selectable-user holders are filled; any other holder type is left untouched here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SelectableUserHolder) {
            holder.bind(getItem(position))
        }
    }

    interface OnItemSelectedListener {
        fun onItemSelected(user: ChatFriend)
    }

    inner class SelectableUserHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * A null user leaves every view and the click listener as they were, so a recycled row
         * keeps its earlier content.
         */
        fun bind(user: ChatFriend?) {

            if (user != null) {
                itemView.findViewById<TextView>(R.id.text_selectable_user_list_nickname)?.text =
                        user.username

                itemView.findViewById<TextView>(R.id.text_selectable_user_list_username)?.text =
                        user.name

                ImageUtils.loadAvatarWithThumb(
                        context = itemView.context,
                        avatar = user.avatar,
                        view = itemView.findViewById(R.id.image_selectable_user_list_profile)
                )

                // Each badge is set both ways because holders are recycled; without the gone
                // branch, a previous user's badge would stay visible.
                if(user.isPetVerified) {
                    itemView.findViewById<ImageView>(R.id.img_pet_verified)?.visible()
                } else {
                    itemView.findViewById<ImageView>(R.id.img_pet_verified)?.gone()
                }

                if(user.isPetRescued) {
                    itemView.findViewById<ImageView>(R.id.img_pet_rescued)?.visible()
                } else {
                    itemView.findViewById<ImageView>(R.id.img_pet_rescued)?.gone()
                }

                if(user.showPetMemorial) {
                    itemView.findViewById<ImageView>(R.id.img_pet_memorial).visible()
                } else {
                    itemView.findViewById<ImageView>(R.id.img_pet_memorial).gone()
                }

                // Only an exact true enables the row; any other value shows the disabled overlay
                // and text instead.
                if (user.chatEnabled==true) {
                    itemView.findViewById<FrameLayout>(R.id.disabled_style)?.gone()
                    itemView.findViewById<TextView>(R.id.txt_disabled)?.gone()

                    // The lambda captures this bind's user, so a tap reports the user currently
                    // shown.
                    itemView.setOnClickListener {
                        mListener?.onItemSelected(user)
                    }
                } else {
                    itemView.findViewById<FrameLayout>(R.id.disabled_style)?.visible()
                    itemView.findViewById<TextView>(R.id.txt_disabled)?.visible()
                    // A recycled holder may still carry the listener of a previously bound user
                    itemView.setOnClickListener(null)
                }
            }
        }
    }
}
