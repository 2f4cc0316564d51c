/*
 * Publishes a recorded video post: invoke gathers the video, its thumbnail, the current pet and
 * form values from the PublishFragment, then uploads the thumbnail in a separate background task
 * and the video through the fragment's view model. The video upload's completion callback calls
 * publish with both upload names, and its progress callback updates the posting indicator on the
 * UI thread. One CreatePostVideoErrorHandler is passed to both the upload and publish steps, while
 * success and cancel clear the media and pet-tag view models.
 */
package com.dradavia.zoopix.android.view.fragment.newpost

import android.net.Uri
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.extension.gone
import com.dradavia.zoopix.android.extension.visible
import com.dradavia.zoopix.android.model.SearchCategory
import com.dradavia.zoopix.android.util.AnalyticsUtils
import com.dradavia.zoopix.android.util.FileUtils
import com.dradavia.zoopix.android.util.ImageUtils
import com.dradavia.zoopix.android.util.UserUtils
import java.util.Calendar
import kotlinx.android.synthetic.main.fragment_publish.view.*
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import timber.log.Timber

/**
 * Implements a plain function type, so an instance can be handed to doAsync as the background
 * block for a PublishFragment.
 */
class CreatePostWorker(
    private val videoFile: Uri,
    val fragment: PublishFragment,
    private val shareToFacebook: Boolean
) : (AnkoAsyncContext<PublishFragment>) -> Unit {
    override fun invoke(ac: AnkoAsyncContext<PublishFragment>) {

        val additionalInfoUrl = fragment.additionalInfoViewModel.additionalInfoUrl.value
        // The URL is captured and then cleared before any of the early returns below, so it is
        // reset even when nothing is posted.
        fragment.additionalInfoViewModel.additionalInfoUrl.postValue(null) // Clear.

        // Each missing input ends the method silently, with no upload and no error callback.
        val videoFilePath = videoFile.path ?: return
        val videoPreviewBitmap = ImageUtils.createVideoThumbnail(videoFilePath) ?: return

        val localVideoFile = fragment.mediaViewModel.videoFileUri ?: return

        val context = fragment.context ?: return
        val pet = UserUtils.getCurrentPet(context) ?: return
        val calendar = Calendar.getInstance()
        // One timestamp is shared by the video and thumbnail names so the two uploads stay paired,
        // e.g. owner 7, pet 3 and time 1700 give video "7_3_1700" plus the extension and thumbnail
        // "7_3_1700_thumb".
        val currentTime = calendar.time.time

        // Upload name of the video: <ownerId>_<petId>_<millis><extension>
        val newVideoFileName = "${pet.ownerId}_${pet.id}_$currentTime${FileUtils.getExtension(localVideoFile.path)?.toLowerCase()}"

        val imgPreviewUri = ImageUtils.getBitmapTempUri(videoPreviewBitmap)
        val newImgPreviewFileName = "${pet.ownerId}_${pet.id}_${currentTime}_thumb"

        val notifyPostError = CreatePostVideoErrorHandler(context, videoFile, videoPreviewBitmap, this, ac, additionalInfoUrl)
        val notifyCancel = {
            fragment.mediaViewModel.clear()
            fragment.petTagsViewModel.clear()
        }
        // This upload is not awaited; publish later refers to the thumbnail only by its name.
        context.doAsync {
            fragment.viewModel.uploadFile(
                fileUri = imgPreviewUri,
                fileName = newImgPreviewFileName,
                mimeType = "image/jpeg",
                isThumb = true
            )
        }

        val title = fragment.requireView().txt_publish_title?.text?.toString()
        // Defaults to sound on when the audio switch is not in the layout.
        val hasSound = fragment.requireView().switch_audio?.isChecked ?: true

        val mimeType = FileUtils.getMimeType(localVideoFile, context) ?: "video/mp4"

        var finalCategory: SearchCategory? = null
        // Both switches pick the same view-model category, the pet-show switch is checked first,
        // and with neither on the post has no category.
        if (fragment.requireView().switch_petshow_category.isChecked) {
            finalCategory = fragment.viewModel.categoryLiveData.value
        } else if (fragment.requireView().switch_category.isChecked) {
            finalCategory = fragment.viewModel.categoryLiveData.value
        }

        // Passed to uploadFile as its completion callback, so publishing waits on the video upload
        // rather than starting here.
        val onPublishCompletion = {
            fragment.viewModel.publish(
                fragment,
                newVideoFileName,
                mimeType,
                videoPreviewBitmap.width,
                videoPreviewBitmap.height,
                title,
                finalCategory,
                null,
                newImgPreviewFileName,
                additionalInfoUrl,
                hasSound,
                shareToFacebook,
                { // Success.
                    AnalyticsUtils.trackCustomPostEvent(
                        finalCategory?.name,
                        null,
                        shareToFacebook
                    )
                    fragment.mediaViewModel.clear()
                    fragment.petTagsViewModel.clear()
                },
                notifyPostError,
                notifyCancel
            )
        }
        fragment.viewModel.uploadFile(
            true,
            localVideoFile,
            newVideoFileName,
            mimeType,
            notifyPostError,
            onPublishCompletion,
            { percentage ->
                ac.uiThread {
                    // Progress is shown only while the determinate indicator is in the layout, and
                    // each update hides the indeterminate spinner in its favour.
                    if (fragment.requireView().progress_indicator != null) {
                        val indeterminate =
                            fragment.requireView().indeterminate_progress_indicator
                        indeterminate?.gone()
                        // The guard skips building the log message when no Timber tree is planted.
                        if (Timber.treeCount() > 0) {
                            Timber.d(null as Throwable?, "-------------> percentage: $percentage")
                        }

                        fragment.requireView().progress_indicator?.progress = percentage
                        fragment.requireView().progress_indicator?.visible()
                        fragment.requireView().txt_posting?.text =
                            context.getString(R.string.posting_percent, percentage)
                    }
                }
            }
        )
    }
}
