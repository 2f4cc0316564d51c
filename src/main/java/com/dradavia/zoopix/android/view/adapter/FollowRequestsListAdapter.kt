/*
 * Shows a paged list of pending follow requests, where each row offers accept and reject buttons
 * for the current pet. The adapter inflates and binds rows. Each row's view holder sends the
 * accept or reject call on a background thread through the repository. After a successful call,
 * the adapter runs the onRequestAction callback on the UI thread.
 */
package com.dradavia.zoopix.android.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Follower
import com.dradavia.zoopix.android.repository.MyPetsRepository
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.NavigatorUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.adapter.diff.FollowerDiffCallback

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * The owner supplies onRequestAction, which runs only after an accept or reject succeeds. The
 * retry callback and FollowerDiffCallback go to the paged base class.
 */
class FollowRequestsListAdapter(var onRequestAction:() -> Unit, retry: () -> Unit) : NetworkAwarePagedAdapter<Follower>(retry, FollowerDiffCallback()) {

    override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return FollowRequestViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_follow_request, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The superclass binding runs first. After that, only rows of this adapter's own holder
        // type get follow request data. A null item from getItem leaves the row unbound.
        super.onBindViewHolder(holder, position)
        if (holder is FollowRequestViewHolder) {
            getItem(position)?.let { holder.bind(it) }
        }
    }

    inner class FollowRequestViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(request: Follower): Boolean {
            val context = itemView.context
            // Without a current pet, bind returns at once and leaves the row's views, listeners
            // and click state as they were.
            val currentPetID = UserUtils.getCurrentPet(context)?.id ?: return true

            itemView.findViewById<View>(R.id.pet_avatar_data_container).setOnClickListener {
                NavigatorUtils.navigateToProfile(itemView.context as? AppCompatActivity, request)
            }
            itemView.findViewById<View>(R.id.image_avatar).setOnClickListener {
                NavigatorUtils.navigateToProfile(itemView.context as? AppCompatActivity, request)
            }
            itemView.findViewById<TextView>(R.id.txt_name).text = request.name
            itemView.findViewById<TextView>(R.id.txt_username).text = request.username

            // The avatar is reset to the placeholder before loading, so a recycled row does not
            // keep the previous follower's picture.
            itemView.findViewById<ImageView>(R.id.image_avatar)
                .setImageResource(R.drawable.ic_avatar_profile_lightgrey)
            ImageUtils.loadAvatarWithThumb(
                context,
                request.avatar,
                itemView.findViewById<ImageView>(R.id.image_avatar)
            )

            // Each button stays disabled while its request runs and is re-enabled if it fails
            itemView.findViewById<ImageView>(R.id.img_button_accept_follow_request).drawable.setTint(
                ContextCompat.getColor(itemView.context, R.color.primary)
            )
            itemView.findViewById<LinearLayout>(R.id.button_accept_follow_request).apply {
                // A recycled holder may still be unclickable from an earlier click, so each bind
                // turns clicks back on.
                isClickable = true
                setOnClickListener {
                    // doAsync runs the blocking repository call off the main thread. Each uiThread
                    // block is posted back to the main thread to touch the view.
                    this@FollowRequestViewHolder.doAsync {
                        uiThread { isClickable = false }
                        if (MyPetsRepository.acceptFollowRequest(
                                itemView.context,
                                currentPetID,
                                request.id
                            ).isSuccessful
                        ) {
                            // On success the button stays unclickable, and the owner is told to
                            // refresh the list.
                            uiThread { onRequestAction.invoke() }
                        } else {
                            uiThread { isClickable = true }
                        }
                    }
                }
            }

            itemView.findViewById<ImageView>(R.id.img_button_delete_follow_request).drawable.setTint(
                ContextCompat.getColor(itemView.context, R.color.gray)
            )
            itemView.findViewById<LinearLayout>(R.id.button_delete_follow_request).apply {
                isClickable = true
                setOnClickListener {
                    this@FollowRequestViewHolder.doAsync {
                        uiThread { isClickable = false }
                        if (MyPetsRepository.rejectFollowRequest(
                                itemView.context,
                                currentPetID,
                                request.id
                            ).isSuccessful
                        ) {
                            uiThread { onRequestAction.invoke() }
                        } else {
                            uiThread { isClickable = true }
                        }
                    }
                }
            }

            // bind always returns true, and onBindViewHolder ignores the result.
            return true
        }
    }

}
