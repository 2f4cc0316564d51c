/*
 * Overlays pet tags on a post image held in a FrameLayout, mapping tag coordinates stored in image
 * pixels to screen pixels, with the image scaled to the display width, and mapping back again when
 * a tag is dragged or the image is tapped. showPetTags unwraps a post and hands its tags to
 * addPetTags, which inflates one view per tag and clamps it inside the shown image. It then wires
 * either edit behaviour (drag, toggle the delete button, remove) or view behaviour (confirm
 * deletion of the current pet's own tag, else open the profile). Outcomes are reported only
 * through the three listener interfaces, and the FrameLayout's context is hard-cast to
 * AppCompatActivity.
 */
package com.dradavia.zoopix.android.util

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources

import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.displayWidth
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.PetTag
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.view.AlertDialogBuilderCustom
import com.dradavia.zoopix.android.view.DraggableConstraintLayout

import java.util.ArrayList

import timber.log.Timber

class PetTagsUtil {

    companion object {

        /**
         * Does nothing when the post or its petPhotoTags is null; only a delete listener is passed
         * and edit keeps its false default, so tags appear in view mode.
         */
        fun showPetTags(post: Post?, frameLayout: FrameLayout, deletePetTagsListener: DeletePetTagsListener) {
            post?.let {
                it.petPhotoTags?.let { petPhotoTags ->
                    addPetTags(it.imageHeight, it.imageWidth, petPhotoTags, frameLayout, deletePetTagsListener)
                }
            }
        }

        /**
         * Shows a one-button dialog whose OK button only dismisses it; the hard cast throws
         * ClassCastException when the context is not an AppCompatActivity.
         */
        fun showErrorDialog(context: Context, error: String, message: String) {
            val dialogBuilder = AlertDialogBuilderCustom(context as AppCompatActivity)
            dialogBuilder.setTitle(error)   // Define the dialog title
            dialogBuilder.setMessage(message)   // Define the dialog description
            dialogBuilder.setPositiveButton(
                context.getString(R.string.ok),
                DialogInterface.OnClickListener { _,_ -> }
            )
            val dialog = dialogBuilder.create()
            dialog.show()   // Display the dialog
        }

        /**
         * Nothing happens when imageWidth is zero or negative, which keeps the divisions below
         * from dividing by zero. For example, a 1080x1350 image on a 720-pixel-wide display gets a
         * display height of 720*1350/1080 = 900, and a tag at (540, 675) maps to (360, 450) before
         * edge adjustments.
         */
        fun addPetTags(imageHeight: Int, imageWidth: Int, petTags: ArrayList<PetTag>, frameLayout: FrameLayout,
                       deletePetTagsListener: DeletePetTagsListener? = null, addPetTagsListener: AddPetTagsListener? = null, movePetTagListener: MovePetTagListener? = null, edit: Boolean? = false) {
            if (imageWidth > 0) {
                val displayWidth = frameLayout.context.displayWidth
                // Integer division truncates here; this value is used only by the tap handler at
                // the end.
                val displayHeight = (displayWidth * imageHeight) / imageWidth
                // Tags whose pet is null are skipped, and views are added in list order, so later
                // tags draw over earlier ones.
                petTags.forEach { petTag ->
                    frameLayout.context?.let { context ->
                        petTag.pet?.let { pet ->
                            val view = LayoutInflater.from(frameLayout.context).inflate(R.layout.item_tagpet, null)
                            val params = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                            view.layoutParams = params
                            val title = view.findViewById<TextView>(R.id.textView_name)
                            title.text = pet.username
                            val icon = view.findViewById<ImageView>(R.id.imageView)
                            icon.setImageDrawable(AppCompatResources.getDrawable(context as AppCompatActivity, R.drawable.ic_tag_bone))
                            val displayW = context.displayWidth.toFloat()
                            val imgHeight = imageHeight.toFloat()
                            val imgWidth = imageWidth.toFloat()
                            // Float counterpart of displayHeight, used for placement and drag
                            // conversion; it can differ from the truncated integer by a fraction
                            // of a pixel.
                            val displayH = (imgHeight / imgWidth )* displayW
                            // The treeCount check skips building log strings when no Timber tree
                            // is planted.
                            if (Timber.treeCount()>0) Timber.d("Image $imageHeight $imageWidth")
                            if (Timber.treeCount()>0) Timber.d("Display $displayH ${displayW.toInt()}")

                            if (Timber.treeCount()>0) Timber.d("petTag original ${petTag.x} ${petTag.y}")
                            // Both axes share one scale factor, because displayH / imgHeight
                            // equals displayW / imgWidth.
                            var x = (petTag.x * (displayW / imgWidth))
                            var y = (petTag.y * (displayH / imgHeight))
                            if (Timber.treeCount()>0) Timber.d("petTag $x $y")

                            // For marging left right
                            x -= context.resources.getDimension(R.dimen.bone_width)/2f
                            // Half the bone width was taken off x so the stored x marks the bone's
                            // horizontal centre, while y stays the top edge; with a 48px bone, x
                            // 360 becomes 336, and any negative result is clamped to 0.
                            if (x < 0) x = 0f
                            if (y < 0) y = 0f
                            // A tag near the right or bottom edge is pulled back by its full size
                            // plus a small margin, so the whole bone stays inside the shown image.
                            if (x + context.resources.getDimension(R.dimen.bone_width) > displayW) x = displayW - context.resources.getDimension(R.dimen.bone_width) - context.resources.getDimension(R.dimen.margin_8)
                            if (y + context.resources.getDimension(R.dimen.bone_height) > displayH) y = displayH - context.resources.getDimension(R.dimen.bone_height) - context.resources.getDimension(R.dimen.margin_4)

                            if (Timber.treeCount()>0) Timber.d("Assign PetTag ${pet.username} $x $y")

                            view.x = x
                            view.y = y
                            // Dragging applies only when the inflated root is a
                            // DraggableConstraintLayout, and it is given the image's pixel size
                            // rather than the display size.
                            if (edit == true) {
                                (view as? DraggableConstraintLayout)?.parentHeight = imageHeight
                                (view as? DraggableConstraintLayout)?.parentWidth = imageWidth
                                (view as? DraggableConstraintLayout)?.setOnDragListener { viewX, viewY ->
                                    var x = (viewX + context.resources.getDimension(R.dimen.bone_width)/2f)*(imageWidth.toFloat()/displayW)
                                    // Reverses the placement mapping: half the bone width is added
                                    // back to x before scaling to image pixels, so with a 48px
                                    // bone a view at x 336 reports (336 + 24) * 1080/720 = 540,
                                    // the original centre.
                                    var y = viewY*(imageHeight.toFloat()/displayH)
                                    movePetTagListener?.movePetTag(x, y, petTag.petId)
                                }
                                (view as? DraggableConstraintLayout)?.setDraggingEnabled(true)
                                // Each tap toggles the delete icon between visible and gone.
                                view.setOnClickListener { if (view.findViewById<ImageView>(R.id.deleteTag).visibility == View.VISIBLE) view.findViewById<ImageView>(R.id.deleteTag).gone() else view.findViewById<ImageView>(R.id.deleteTag).visible() }
                                view.findViewById<ImageView>(R.id.deleteTag).setOnClickListener {
                                    // The view is removed first, then the listener receives the
                                    // label text, which was set from pet.username above.
                                    frameLayout.removeView(view)
                                    deletePetTagsListener?.deletePetTag(view.findViewById<TextView>(R.id.textView_name).text.toString())
                                }
                            } else {
                                (view as? DraggableConstraintLayout)?.setDraggingEnabled(false)
                                // The hard cast earlier in this loop already throws for any other
                                // context, so this branch always runs.
                                val appCompatActivity = context as? AppCompatActivity
                                appCompatActivity?.let { activity ->
                                    val currentPet = UserUtils.getCurrentPet(context)
                                    currentPet?.let {
                                        // Tags of the signed-in pet, matched by username, ask for
                                        // confirmation; only "yes" notifies the listener, and the
                                        // view stays in the layout, leaving its removal to the
                                        // listener.
                                        if (it.username == pet.username) {
                                            view.setOnClickListener {
                                                val dialogBuilder = AlertDialogBuilderCustom(context)
                                                dialogBuilder.setTitle(context.getString(R.string.delete_tag))   // Define the dialog title
                                                dialogBuilder.setPositiveButton(
                                                    context.getString(R.string.yes),
                                                    DialogInterface.OnClickListener { _,_ ->
                                                        deletePetTagsListener?.deletePetTag(pet.username)
                                                    }
                                                )
                                                dialogBuilder.setNegativeButton(
                                                    context.getString(R.string.no_thanks),
                                                    DialogInterface.OnClickListener { _,_ ->  }
                                                )
                                                val dialog = dialogBuilder.create()
                                                dialog.show()   // Display the dialog
                                            }
                                        } else {
                                            // Tags of other pets open that pet's profile.
                                            view.setOnClickListener {
                                                (context as? AppCompatActivity)?.let { activity -> NavigatorUtils.navigateToProfile(activity, petTag) }
                                            }
                                        }
                                    } ?: kotlin.run {
                                        // Without a current pet, every tag opens the profile.
                                        view.setOnClickListener {
                                            NavigatorUtils.navigateToProfile(activity, petTag)
                                        }
                                    }
                                }
                            }
                            frameLayout.addView(view)
                        }
                    }
                }

                // In edit mode with an add listener, a finger lifted on the image reports its
                // position in image pixels; a tap at (360, 450) in the 720x900 example gives (540,
                // 675). Returning true consumes every touch event on the layout.
                if (edit == true && addPetTagsListener != null) {
                    frameLayout.setOnTouchListener { v, event ->
                        if (frameLayout != null && frameLayout.context != null) {
                            if (event.action == MotionEvent.ACTION_UP) {
                                val x = event.x * (imageWidth.toFloat() / displayWidth)
                                val y = event.y * (imageHeight.toFloat() / displayHeight)
                                addPetTagsListener.onClickToAdd(x, y)
                            }
                        }
                        true
                    }
                }
            }
        }

        /**
         * Receives the username of a tag removed in edit mode or confirmed for deletion in view
         * mode.
         */
        interface DeletePetTagsListener {
            fun deletePetTag(username: String)
        }

        /**
         * Receives the tapped position already converted to image pixels.
         */
        interface AddPetTagsListener {
            fun onClickToAdd(x: Float, y: Float)
        }

        /**
         * Receives a dragged tag's centre x and top y in image pixels, along with its petId.
         */
        interface MovePetTagListener {
            fun movePetTag(x: Float, y: Float, petId: Int)
        }
    }
}
