/*
 * Deletes a pet tag from the header image. The tag is found by its pet's username and
 * PostsRepository is asked to delete it. On a successful response the code rewrites
 * post.petPhotoTags and redraws the tag overlay. The redrawn tags get a new listener bound to the
 * shortened list, so each later delete works on the tags present at that time. A failed request
 * shows an error dialog only when the error carries a message.
 */
package com.dradavia.zoopix.android.view.adapter

import android.widget.FrameLayout
import android.widget.ImageView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.PetTag
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.repository.PostsRepository
import com.dradavia.zoopix.android.util.PetTagsUtil

internal class PetTagDeleteListener(
        private val arrayListTags: ArrayList<PetTag>,
        private val post: Post,
        private val holder: CommentsListAdapter.HeaderViewHolder
) : PetTagsUtil.Companion.DeletePetTagsListener {

    override fun deletePetTag(username: String) {
        // Only the first tag with that username is sent for deletion, and an unknown username does
        // nothing.
        val petTag = arrayListTags.firstOrNull { it.pet?.username == username }
        if (petTag != null) {
            val context = holder.itemView.context
            PostsRepository.deleteTag(context,
                    post.posterPetOwnerId,
                    post.posterPetId,
                    post.id,
                    petTag.id,
                    { response ->
                        if (response.isSuccessful) {
                            // Keep every tag except the one belonging to the deleted user and redraw them
                            val newList = ArrayList<PetTag>()
                            // The filter drops every tag with that username, not just the one
                            // whose id was sent. For example, with tags for a, b and a, deleting a
                            // leaves only b.
                            for (pet in arrayListTags) if (pet.pet?.username != username) newList.add(pet)

                            // The Post object is changed in place, so anything else holding it
                            // sees the shortened list.
                            post.petPhotoTags = newList
                            val frameLayout = holder.itemView.findViewById<FrameLayout>(R.id.frame_layout_tag_pet)
                            // The old tag views are cleared first so the deleted tag's view does
                            // not stay drawn under the new ones.
                            frameLayout?.removeAllViews()
                            if (newList.size > 0) {
                                holder.itemView.findViewById<ImageView>(R.id.img_tag_icon)?.visible()

                                // Passing a listener over the kept tags lets the redrawn tags
                                // send further deletes.
                                PetTagsUtil.addPetTags(
                                        post.imageHeight,
                                        post.imageWidth,
                                        newList,
                                        holder.itemView.findViewById(R.id.frame_layout_tag_pet),
                                        PetTagDeleteListener(newList, post, holder)
                                )
                            } else {
                                // For example, deleting the only tag leaves an empty list, so the
                                // tag icon is hidden.
                                holder.itemView.findViewById<ImageView>(R.id.img_tag_icon)?.gone()
                            }
                        }
                    },
                    { error ->
                        val message = error.message
                        // Errors without a message fail silently, with no dialog.
                        if (message != null) {
                            PetTagsUtil.showErrorDialog(context, context.getString(R.string.validation_error), message)
                        }
                    }
            )
        }
    }
}
