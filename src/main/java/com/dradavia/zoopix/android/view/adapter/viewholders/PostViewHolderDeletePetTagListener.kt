/*
 * Removes a pet's tag from a post. The tag is found by the pet's username, PostsRepository is
 * asked to delete it, and a successful response redraws the tag overlay from the tags that are
 * left. The tags list is shared and changed in place, and post.petPhotoTags gets a fresh copy of
 * it. A thrown error that has a message shows an error dialog, while an unsuccessful HTTP response
 * changes nothing.
 */
package com.dradavia.zoopix.android.view.adapter.viewholders

import android.widget.FrameLayout
import android.widget.ImageView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.PetTag
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.repository.PostsRepository
import com.dradavia.zoopix.android.util.PetTagsUtil
import retrofit2.Response

class PetTagsDeleteListener(private val tags: ArrayList<PetTag>, private val holder: PostViewHolder, private val post: Post) : PetTagsUtil.Companion.DeletePetTagsListener {
    override fun deletePetTag(username: String) {
        // Only the first tag with a matching username is sent for deletion; an unknown username
        // does nothing.
        val tagOpt = tags.firstOrNull { it.pet?.username == username }
        if (tagOpt != null) {
            val context = holder.itemView.context

            class DeleteTagSuccess(private val tag: PetTag, private val username: String): (Response<Unit>) -> Unit {
                override fun invoke(resp: Response<Unit>) {
                    if (resp.isSuccessful) {
                        // Removes every tag with this username, not only the deleted one, so
                        // duplicates also leave the list.
                        tags.removeAll { it.pet?.username == username }
                        val newTags = ArrayList(tags)
                        post.petPhotoTags = newTags
                        // The overlay is cleared before redrawing so the deleted tag's view does
                        // not remain.
                        holder.itemView.findViewById<FrameLayout>(R.id.frame_layout_tag_pet)?.removeAllViews()
                        if (newTags.isNotEmpty()) {
                            holder.itemView.findViewById<ImageView>(R.id.img_tag_icon)?.visible()
                            // Passes this listener again so that the redrawn tags can still be
                            // deleted.
                            PetTagsUtil.addPetTags(post.imageHeight, post.imageWidth, newTags, holder.itemView.findViewById(R.id.frame_layout_tag_pet), this@PetTagsDeleteListener)
                        } else {
                            holder.itemView.findViewById<ImageView>(R.id.img_tag_icon)?.gone()
                        }
                    }
                }
            }

            class DeleteTagFailure(private val tag: PetTag, private val username: String): (Throwable) -> Unit {
                override fun invoke(err: Throwable) {
                    // A throwable with no message shows no dialog.
                    err.message?.let {
                        PetTagsUtil.showErrorDialog(holder.itemView.context, holder.itemView.context.getString(R.string.validation_error), it)
                    }
                }
            }

            PostsRepository.deleteTag(context, post.posterPetOwnerId, post.posterPetId, post.id, tagOpt.id, DeleteTagSuccess(tagOpt, username), DeleteTagFailure(tagOpt, username))
        }
    }
}
