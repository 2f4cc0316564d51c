/*
 * Removes a pet tag from a post when the tag views request it by username, then redraws the tag
 * overlay. The first matching tag's id is sent to the repository. On success the stored list and
 * the post's tags are updated, and if the fragment still has a view the tag frame is rebuilt with
 * this same object as its delete listener. A failure shows an error dialog only when the error
 * carries a message.
 */
package com.dradavia.zoopix.android.view.fragment

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.PetTag
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.repository.PostsRepository
import com.dradavia.zoopix.android.util.PetTagsUtil

class ObservePetTagDeleteListener(
        private val arrayListTags: ArrayList<PetTag>,
        private val context: Context,
        private val observer: PostDetailFragmentObserver<*>,
        private val post: Post
) : PetTagsUtil.Companion.DeletePetTagsListener {
    override fun deletePetTag(username: String) {
        // Only the first tag with that username is deleted on the server; if none matches, no
        // request is made.
        val tag = arrayListTags.find { it.pet?.username == username }

        tag?.let {
            PostsRepository.deleteTag(context, post.posterPetOwnerId, post.posterPetId, post.id, tag.id,
                { response ->
                    if (response.isSuccessful) {
                        // A new list is built for the post and the constructor list is updated to
                        // match; both drop every tag with this username, not just the first.
                        val arrayListTags: ArrayList<PetTag> = arrayListOf()
                        arrayListTags.addAll(this.arrayListTags.filter { it.pet?.username != username })
                        this.arrayListTags.removeAll { it.pet?.username == username }
                        post.petPhotoTags = arrayListTags
                        // The reply may arrive after the fragment's view is gone, where
                        // requireView would throw; the screen step is then skipped but the data
                        // changes above stay.
                        if (observer.fragment.view == null) return@deleteTag
                        val frameLayoutPetTags = observer.fragment.requireView().findViewById<FrameLayout>(R.id.frame_layout_tag_pet)
                        // Every tag view is cleared before redrawing, so the deleted tag cannot
                        // remain on screen.
                        frameLayoutPetTags?.removeAllViews()
                        // E.g. three tags minus one leaves two, which are redrawn with the tag
                        // icon shown; one minus one leaves none and the icon is hidden.
                        if (arrayListTags.size > 0) {
                            val imageViewTagIcon = observer.fragment.requireView().findViewById<ImageView>(R.id.img_tag_icon)
                            imageViewTagIcon?.visible()
                            val height = post.imageHeight
                            val width = post.imageWidth
                            // Passing this listener again lets the redrawn tags still be deleted
                            // the same way.
                            PetTagsUtil.addPetTags(height, width, arrayListTags, observer.fragment.requireView().findViewById(R.id.frame_layout_tag_pet), this)
                        } else {
                            val imageViewTagIcon = observer.fragment.requireView().findViewById<ImageView>(R.id.img_tag_icon)
                            imageViewTagIcon?.gone()
                        }
                    }
                },
                { error ->
                    error.message?.let { message ->
                        PetTagsUtil.showErrorDialog(context, context.getString(R.string.validation_error), message)
                    }
                })
        }
    }
}
