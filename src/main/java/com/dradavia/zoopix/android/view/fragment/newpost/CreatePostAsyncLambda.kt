/*
 * Publishes a photo post for the current pet from an Anko background context. It builds the final
 * bitmap, writes it to a temporary URI, and gathers the description, category, pet tags and
 * additional-info URL from the fragment's views and view models. It then uploads the file and,
 * only once that succeeds, asks the publish view model to create the post. Both steps share one
 * error handler that shows a toast and sets the posting state to Error. Upload progress is sent
 * back to the UI thread to drive the progress bar and percentage text.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.graphics.Bitmap
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.showToast
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.PetTag
import com.dradavia.zoopix.android.network.api.response.ErrorResponse
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.BaseGsonConverter
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.viewmodel.PublishViewModel
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import timber.log.Timber
import java.util.Calendar

internal class CreatePostAsyncLambda(
    private val bitmap: Bitmap,
    private val fragment: PublishFragment,
    private val shareToFacebook: Boolean
) : ((AnkoAsyncContext<PublishFragment>) -> Unit) {
    override fun invoke(receiver: AnkoAsyncContext<PublishFragment>) {
        val finalBitmap = fragment.getFinalBitmap(bitmap)

        // If the fragment has no context or there is no current pet, the method returns after
        // building the bitmap, with no upload and no state change.
        fragment.context?.let { context ->
            UserUtils.getCurrentPet(context)?.let { pet ->
                val fileUri = ImageUtils.getBitmapTempUri(finalBitmap)
                // Joins owner id, pet id and the current epoch milliseconds, so owner 7, pet 3 and
                // time t give "7_3_t"; the same name is passed to both upload and publish.
                val fileName = "${pet.ownerId}_${pet.id}_${Calendar.getInstance().time.time}"

                val description = fragment.requireView().findViewById<EditText>(R.id.txt_publish_title)?.text?.toString()

                val onPostError: (ErrorResponse) -> Unit = { error ->
                    AnalyticsUtils.trackCustomPostErrorEvent(error.error?.message)

                    fragment.context?.let {
                        // A null server message falls back to the generic failure text here, and
                        // the check below also catches an empty one.
                        var message = error.error?.message ?: context.getString(R.string.message_failed_to_publish)

                        if (message.isNullOrEmpty()) {
                            message = context.getString(R.string.message_failed_to_publish)
                        }

                        it.showToast(message, Toast.LENGTH_LONG)
                        // postValue can be called from any thread, and this callback may not run
                        // on the main one.
                        fragment.viewModel.posting.postValue(PublishViewModel.PostingState.Error)
                    }
                }

                val onCancel: () -> Unit = {
                    fragment.mediaViewModel.clear()
                    fragment.petTagsViewModel.clear()
                }

                // The URL is read and then reset to null, so a later post does not pick it up
                // again.
                val infoSource = fragment.additionalInfoViewModel.additionalInfoUrl.value as String?
                fragment.additionalInfoViewModel.additionalInfoUrl.postValue(null)

                // The cast does not copy the list, so the rescaling below changes the view model's
                // own PetTag objects; a missing list becomes an empty one.
                val tags: ArrayList<PetTag> = fragment.petTagsViewModel.petTags.value as ArrayList<PetTag>? ?: ArrayList()

                // Tag positions were placed on the tagging image; rescale them to the final bitmap
                fragment.petTagsViewModel.image.value?.let { tagsImage ->
                    tags.forEach {
                        // Example: tags placed on a 500-pixel-wide tagging image, with a
                        // 1000-pixel-wide final bitmap, have their x doubled; float division keeps
                        // ratios such as 0.75.
                        it.x *= finalBitmap.width.toFloat() / tagsImage.width
                        it.y *= finalBitmap.height.toFloat() / tagsImage.height
                    }
                }

                val baseGsonConverter = BaseGsonConverter(PetTag::class.java)

                // Each tag is converted on its own, and the list's toString() is what gets sent as
                // the tags string.
                val tagsJson = tags.map {
                    baseGsonConverter.convertObject(it)
                }

                val switchPetShowCategory = fragment.requireView().findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.switch_petshow_category)
                val switchCategory = fragment.requireView().findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.switch_category)

                // Both switches select the same category value; with neither checked, the post has
                // no category.
                val categoryValue = when {
                    switchPetShowCategory.isChecked -> fragment.viewModel.categoryLiveData.value
                    switchCategory.isChecked -> fragment.viewModel.categoryLiveData.value
                    else -> null
                }

                // Publishing starts only in the upload's success callback, so the post refers to a
                // file already stored under fileName.
                fragment.viewModel.uploadFile(
                    fileUri = fileUri,
                    fileName = fileName,
                    mimeType = "image/jpeg",
                    onError = onPostError,
                    onSuccess = {
                        fragment.viewModel.publish(
                            fragment = fragment,
                            fileName = fileName,
                            width = finalBitmap.width,
                            height = finalBitmap.height,
                            title = description,
                            category = categoryValue,
                            tags = tagsJson.toString(),
                            additionalInfoUrl = infoSource,
                            shareToFacebook = shareToFacebook,
                            onError = onPostError,
                            onSuccess = {
                                AnalyticsUtils.trackCustomPostEvent(categoryValue?.name, fragment.mediaViewModel.filter?.name, shareToFacebook)

                                fragment.mediaViewModel.clear()
                                fragment.petTagsViewModel.clear()
                            },
                            onCancel = onCancel
                        )
                    },
                    onProgressUpdate = { percentage ->
                        receiver.uiThread {
                            // Nothing is updated unless the layout has the determinate progress
                            // bar; once real progress arrives, the indeterminate bar is hidden in
                            // its favour.
                            if (fragment.requireView().findViewById<ProgressBar>(R.id.progress_indicator) != null) {
                                fragment.requireView().findViewById<ProgressBar>(R.id.indeterminate_progress_indicator)?.gone()
                                Timber.d("-------------> percentage: $percentage")

                                fragment.requireView().findViewById<ProgressBar>(R.id.progress_indicator)?.progress = percentage
                                fragment.requireView().findViewById<ProgressBar>(R.id.progress_indicator)?.visible()

                                fragment.requireView().findViewById<TextView>(R.id.txt_posting)?.text = context.getString(R.string.posting_percent, percentage)
                                fragment.requireView().findViewById<TextView>(R.id.txt_posting)?.visible()
                            }
                        }
                    }
                )
            }
        }
    }
}
