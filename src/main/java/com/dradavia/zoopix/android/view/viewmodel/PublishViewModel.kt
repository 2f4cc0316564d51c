/*
 * Uploads media files to S3 and publishes image or video posts to the server, reporting the
 * outcome through LiveData and caller callbacks. uploadFile initializes AWSMobileClient, builds a
 * TransferUtility inside its result callback and reacts to the transfer listener's events. The two
 * publish overloads differ only in the repository call (image or video) and share the same
 * handling: success, a server duplicate-post error answered with a dialog, and other failures.
 * Upload and publish both write the shared posting and postLiveData states, so observers see
 * whatever the latest call posted. loadCategories fills categoryLiveData with the single category
 * a pet may post to.
 */
package com.dradavia.zoopix.android.view.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProviders
import com.amazonaws.ClientConfiguration
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.mobile.client.Callback
import com.amazonaws.mobile.client.UserStateDetails
import com.amazonaws.mobile.config.AWSConfiguration
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.dradavia.zoopix.android.R
import com.dradavia.zoopix.android.model.Pet
import com.dradavia.zoopix.android.model.Post
import com.dradavia.zoopix.android.model.SearchCategory
import com.dradavia.zoopix.android.network.api.response.ApiError
import com.dradavia.zoopix.android.network.api.response.ErrorResponse
import com.dradavia.zoopix.android.repository.LoggingRepository
import com.dradavia.zoopix.android.repository.MyPetsRepository
import com.dradavia.zoopix.android.repository.MyPostsRepository
import com.dradavia.zoopix.android.util.DialogUtils
import com.dradavia.zoopix.android.util.FileUtils
import com.dradavia.zoopix.android.util.UserUtils
import com.dradavia.zoopix.android.view.ZoopixApplication
import com.dradavia.zoopix.android.view.activity.MainActivity
import org.jetbrains.anko.doAsync
import timber.log.Timber
import java.io.File
import java.net.SocketTimeoutException

/**
 * Key prefix for uploaded objects; uploadFile builds its S3 key with the same literal text.
 */
const val S3_UPLOAD_DIRECTORY = "public/uploads/"
private const val SOCKET_TIMEOUT = 60000

class PublishViewModel(application: Application) : AndroidViewModel(application), LifecycleObserver {

    /**
     * Starts at Init and ends at Done or Error; in this class it is set to Posting only when the
     * user picks the retry in the duplicate-post dialog.
     */
    var posting: MutableLiveData<PostingState> = MutableLiveData()
    /**
     * Holds the post returned by the last successful publish, and null after init, after each
     * completed main upload and after any failure.
     */
    var postLiveData: MutableLiveData<Post?> = MutableLiveData()
    /**
     * Gets at most one category per loadCategories call; nothing is posted when a business may
     * post to neither category or the flag lookup finds nothing.
     */
    var categoryLiveData: MutableLiveData<SearchCategory> = MutableLiveData()

    /**
     * postValue is used here, so observers get these starting values on a later main-thread pass,
     * not during construction.
     */
    init {
        posting.postValue(PostingState.Init)
        postLiveData.postValue(null)
    }

    /**
     * Uploads the local file to the S3 key public/uploads/<fileName>. Thumbnail uploads (isThumb)
     * only report progress: they never change posting or postLiveData, never log completion or S3
     * errors, and never call onSuccess or onError.
     */
    fun uploadFile(
        isVideo: Boolean = false,
        fileUri: Uri,
        fileName: String,
        mimeType: String,
        onError: ((ErrorResponse) -> Unit)? = null,
        onSuccess: (() -> Unit)? = null,
        onProgressUpdate: ((percentage: Int) -> Unit)? = null,
        isThumb: Boolean = false
    ) {

        // Only the URI's path is used, to build the File that is uploaded and may later be
        // deleted.
        val file = File(fileUri.path)
        val context = getApplication<Application>()
        // Sent aside, as the other upload events are, so that a log call that fails (no network)
        // does not stop the upload and leave the post hanging.
        doAsync { LoggingRepository.logUploadedStartedEvent(context, fileName, mimeType) }

        val application = getApplication<Application>() as? ZoopixApplication
        // If the Application is not a ZoopixApplication, nothing runs after the start event is
        // sent: no upload, no callback and no state change.
        application?.applicationContext?.let { applicationContext ->
            val awsConfiguration = AWSConfiguration(applicationContext)

            // The upload starts only from onResult, so each call initializes the client first and
            // then builds a fresh TransferUtility and S3 client.
            AWSMobileClient.getInstance().initialize(applicationContext, awsConfiguration, object : Callback<UserStateDetails> {

                override fun onResult(result: UserStateDetails?) {

                    if (Timber.treeCount() > 0) Timber.d("teeeeesssssstttt ${result?.userState}")

                    // The S3 client compresses with gzip and uses a 60000 ms (60 s) socket
                    // timeout.
                    val clientConfiguration = ClientConfiguration()
                    clientConfiguration.setEnableGzip(true)
                    clientConfiguration.setSocketTimeout(60000)

                    // The TransferUtility uses the configuration AWSMobileClient loaded, and an S3
                    // client that takes its credentials from AWSMobileClient.
                    val transferUtility = TransferUtility.builder()
                        .context(getApplication<Application>())
                        .awsConfiguration(AWSMobileClient.getInstance().configuration)
                        .s3Client(AmazonS3Client(AWSMobileClient.getInstance(), clientConfiguration))
                        .build()

                    val transferObserver = transferUtility.upload("public/uploads/$fileName", file)

                    transferObserver.setTransferListener(object : TransferListener {
                        // Only COMPLETED is acted on; other states, such as IN_PROGRESS, are only
                        // logged.
                        override fun onStateChanged(id: Int, state: TransferState) {
                            if (TransferState.COMPLETED == state) {
                                if (Timber.treeCount() > 0) Timber.d("teeeeesssssstttt upload complete en onstatechanged")

                                // A main upload that completes marks posting Done and clears
                                // postLiveData before it calls onSuccess, so observers see Done
                                // with no post until a publish posts one.
                                if (!isThumb) {
                                    doAsync {
                                        LoggingRepository.logUploadCompleteEvent(getApplication<Application>(), fileName)
                                    }
                                    posting.postValue(PostingState.Done)
                                    postLiveData.postValue(null)
                                    onSuccess?.invoke()
                                }

                                // The local file is deleted after any completed non-video upload,
                                // thumbnail or not; video files are kept.
                                if (!isVideo) FileUtils.deleteFile(getApplication<Application>(), file)
                            } else {
                                if (Timber.treeCount() > 0) Timber.d("teeeeesssssstttt transfer state: $state")
                            }
                        }

                        override fun onProgressChanged(id: Int, current: Long, total: Long) {
                            // The division is done in float so it does not truncate to 0 as Long
                            // division would. Example: current 512, total 2048 gives 0.25 × 100 =
                            // 25. If total is 0, the result is NaN or infinity, which toInt turns
                            // into 0 or Int.MAX_VALUE.
                            val progress = ((current.toFloat() / total) * 100).toInt()
                            if (Timber.treeCount() > 0) Timber.d("teeeeesssssstttt progress: $progress - isVideo: $isVideo")
                            onProgressUpdate?.invoke(progress)
                        }

                        // For a main file, a transfer error sets posting to Error and passes an
                        // ErrorResponse titled "Upload error" with the exception's message; unlike
                        // the init-failure path, postLiveData is left as it is.
                        override fun onError(id: Int, exception: Exception) {
                            if (!isThumb) {
                                doAsync {
                                    LoggingRepository.logS3ErrorEvent(getApplication<Application>(), fileName, exception.message)
                                }

                                posting.postValue(PostingState.Error)
                                onError?.invoke(ErrorResponse(exception).apply {
                                    error = ApiError("Upload error", exception.message)
                                })
                            }

                            if (Timber.treeCount() > 0) Timber.d("teeeeesssssstttt Error de upload")
                        }
                    })
                }

                // A failed client initialization, for a main file, logs the failure, calls
                // onError, then clears postLiveData and sets posting to Error; for a thumbnail,
                // only the debug log runs.
                override fun onError(e: Exception?) {
                    if (Timber.treeCount() > 0) Timber.e(e, "teeeeesssssstttt Initialization error: ${e?.message}")
                    if (!isThumb) {
                        doAsync {
                            LoggingRepository.logSDKInitErrorEvent(getApplication<Application>(), fileName, e?.message)
                        }

                        onError?.invoke(ErrorResponse(e).apply {
                            error = ApiError("AWSMobileClient initialize error", e?.message)
                        })

                        postLiveData.postValue(null)
                        posting.postValue(PostingState.Error)
                    }
                }
            })
        }
    }

    /**
     * Publishes an uploaded image by its file name. On success, onSuccess runs before posting
     * becomes Done and the new post is posted, and a Facebook share dialog opens for the post's
     * public URL when shareToFacebook is set and the response carried a post. A 500 error whose
     * message equals the error_duplicate_post_to_petshow_message string goes to the duplicate-post
     * dialog instead of onError. Any other error is logged as a timeout or post error, then passed
     * to onError.
     */
    fun publish(
        fragment: Fragment,
        fileName: String,
        width: Int,
        height: Int,
        title: String?,
        category: SearchCategory?,
        tags: String?,
        additionalInfoUrl: String? = null,
        shareToFacebook: Boolean = false,
        onError: (ErrorResponse) -> Unit,
        onSuccess: () -> Unit,
        onCancel: () -> Unit
    ) {
        val context = getApplication<Application>()
        MyPostsRepository.publishImage(
            context,
            fileName,
            width,
            height,
            title,
            category,
            tags,
            additionalInfoUrl,
            {
                onSuccess()
                // If body() or data is null, posting still becomes Done, postLiveData gets null,
                // and no share dialog opens.
                val addedPost = it.body()?.data
                posting.postValue(PostingState.Done)
                postLiveData.postValue(addedPost)

                if (shareToFacebook && addedPost != null) {
                    val link = ShareLinkContent.Builder().setContentUrl(Uri.parse(addedPost.publicUrl)).build()
                    ShareDialog.show(fragment, link)
                }
            },
            { errorResponse ->
                posting.postValue(PostingState.Error)
                // The duplicate case is recognized only when the server's message exactly equals
                // this app string.
                val duplicatePostToPetshowErrorMessage = getApplication<ZoopixApplication>().getString(R.string.error_duplicate_post_to_petshow_message)

                if (errorResponse.statusCode == 500 && errorResponse.error?.message == duplicatePostToPetshowErrorMessage) {
                    // The dialog needs the current activity to be a MainActivity. Otherwise no
                    // dialog appears, and the caller gets neither onError nor onCancel, only
                    // posting Error and a null post.
                    val mainActivity = (getApplication<Application>() as? ZoopixApplication)?.currentActivity as? MainActivity

                    if (mainActivity != null) {
                        DialogUtils.showDuplicatePostToPetshowDialog(
                            mainActivity,
                            fragment.fragmentManager,
                            {
                                // Retry choice: looks up the current activity again when clicked,
                                // sets posting back to Posting, sets fromPetshow to false on that
                                // activity's NewPostViewModel, and republishes with category null.
                                // If no activity is current, nothing happens.
                                val activity = (getApplication<Application>() as? ZoopixApplication)?.currentActivity
                                if (activity != null) {
                                    posting.postValue(PostingState.Posting)
                                    ViewModelProviders.of(activity).get(NewPostViewModel::class.java).fromPetshow.postValue(false)
                                    MyPostsRepository.publishImage(
                                        activity,
                                        fileName,
                                        width,
                                        height,
                                        title,
                                        null,
                                        tags,
                                        additionalInfoUrl,
                                        {
                                            posting.postValue(PostingState.Done)
                                            postLiveData.postValue(it.body()?.data)
                                            onSuccess()
                                        }, {
                                            posting.postValue(PostingState.Error)
                                            postLiveData.postValue(null)
                                            if (Timber.treeCount() > 0) Timber.e(it.throwable, it.toString())
                                            onError(it)
                                        })
                                }
                            }, {
                                // Cancel choice: reports the cancel and then opens the pet show in
                                // MainActivity.
                                onCancel()
                                mainActivity.goToPetshow()
                            })
                    }

                    // Runs right after the dialog is shown or skipped, before the user answers, so
                    // postLiveData is null while the dialog is open.
                    postLiveData.postValue(null)
                } else {
                    // A SocketTimeoutException gets its own timeout event; other failures log the
                    // server error message, which may be null.
                    doAsync {
                        val context = getApplication<Application>()
                        if (errorResponse.throwable is SocketTimeoutException)
                            LoggingRepository.logTimeoutErrorEvent(context, fileName)
                        else
                            LoggingRepository.logPostErrorEvent(context, fileName, errorResponse.error?.message)
                    }

                    if (Timber.treeCount() > 0) Timber.e(errorResponse.throwable, errorResponse.toString())
                    onError(errorResponse)
                    postLiveData.postValue(null)
                }
            })
    }

    /**
     * Video version of publish. It also sends mimeType, thumbName and the audio flag. Its
     * duplicate check compares the message with a fixed text instead of the string resource. Its
     * retry keeps the other arguments, sets category to null and leaves
     * NewPostViewModel.fromPetshow unchanged. A failed retry calls onError before setting Error
     * and is not logged.
     */
    fun publish(
        fragment: Fragment,
        fileName: String,
        mimeType: String,
        width: Int,
        height: Int,
        title: String?,
        category: SearchCategory?,
        tags: String?,
        thumbName: String,
        additionalInfoUrl: String? = null,
        audio: Boolean = false,
        shareToFacebook: Boolean = false,
        onSuccess: () -> Unit,
        onError: (ErrorResponse) -> Unit,
        onCancel: () -> Unit
    ) {
        val context = getApplication<Application>()
        MyPostsRepository.publishVideo(
            context,
            fileName,
            mimeType,
            width,
            height,
            title,
            category,
            tags,
            thumbName,
            additionalInfoUrl,
            audio,
            {
                onSuccess()
                posting.postValue(PostingState.Done)

                val addedPost = it.body()?.data
                postLiveData.postValue(addedPost)

                if (shareToFacebook && addedPost != null) {
                    val link = ShareLinkContent.Builder().setContentUrl(Uri.parse(addedPost.publicUrl)).build()
                    ShareDialog.show(fragment, link)
                }
            },
            {
                posting.postValue(PostingState.Error)
                if (it.statusCode == 500 && it.error?.message == "petShowId must be unique, petId must be unique") {
                    val mainActivity = (getApplication<Application>() as? ZoopixApplication)?.currentActivity as? MainActivity

                    if (mainActivity != null) {
                        DialogUtils.showDuplicatePostToPetshowDialog(
                            mainActivity,
                            fragment.fragmentManager,
                            {
                                val context = getApplication<Application>()
                                posting.postValue(PostingState.Posting)
                                MyPostsRepository.publishVideo(context, fileName, mimeType, width, height, title, null, tags, thumbName, additionalInfoUrl, audio,
                                    {
                                        onSuccess()
                                        posting.postValue(PostingState.Done)
                                        postLiveData.postValue(it.body()?.data)
                                    }, {
                                        onError(it)
                                        posting.postValue(PostingState.Error)
                                        postLiveData.postValue(null)
                                    })
                            }, {
                                onCancel()
                                mainActivity.goToPetshow()
                            })
                    }

                    // As in the image path, this is cleared before the user answers the dialog.
                    postLiveData.postValue(null)
                } else {
                    doAsync {
                        val context = getApplication<Application>()
                        if (it.throwable is SocketTimeoutException)
                            LoggingRepository.logTimeoutErrorEvent(context, fileName)
                        else
                            LoggingRepository.logPostErrorEvent(context, fileName, it.error?.message)
                    }

                    if (Timber.treeCount() > 0) Timber.e(it.throwable, it.toString())
                    onError(it)
                    postLiveData.postValue(null)
                }
            })
    }

    /**
     * For a business pet, the category comes from the two cached UserUtils flags when both are
     * known, and otherwise from the server's business type flags. Any other pet always gets the
     * Pet Show category: active (light blue with the trending icon) when the current pet show is
     * open, and gray with no icon when it is not. context is used only to read the pet show
     * status.
     */
    fun loadCategories(context: Context, pet: Pet) {
        if (pet.isBusiness) {
            val canPostToNeedsLove = UserUtils.canPostToNeedsLove(getApplication<Application>())
            val canPostToZoopermart = UserUtils.canPostToZoopermart(getApplication<Application>())

            if (canPostToNeedsLove != null && canPostToZoopermart != null) {
                setCategories(canPostToNeedsLove, canPostToZoopermart)
            } else {
                loadCategoriesInternal(pet)
            }
        } else {
            val petShowStatus = UserUtils.getPetShowStatus(context)
            // A missing status or a missing current show counts as closed; only an existing
            // current show with isOpen true allows posting.
            val canPostToPetShow = petShowStatus != null && petShowStatus.current != null && petShowStatus.current!!.isOpen
            val petShowCategory = if (canPostToPetShow) {
                SearchCategory("Pet Show", "petshow", R.color.lightBlue, R.drawable.ic_trending_petshow, null, false)
            } else {
                SearchCategory("Pet Show", "petshow", R.color.gray, null, null, false, null, null, false)
            }
            categoryLiveData.postValue(petShowCategory)
        }
    }

    /**
     * Needs-love wins: a business allowed both gets only the adoptable category, and one allowed
     * neither gets nothing posted.
     */
    private fun setCategories(canPostToNeedsLove: Boolean, canPostToZoopermart: Boolean) {

        if (canPostToNeedsLove) {
            categoryLiveData.postValue(SearchCategory(
                getApplication<ZoopixApplication>().getString(R.string.adoptable),
                "needsLove",
                R.color.red,
                R.drawable.ic_explore_needslove,
                R.drawable.ic_needslove_navbar,
                false,
                additionalInfoParamName = "needsLoveURL"))

        } else if (canPostToZoopermart) {

            categoryLiveData.postValue(SearchCategory(
                getApplication<ZoopixApplication>().getString(R.string.zoopermart),
                "zoopermart",
                R.color.green,
                R.drawable.ic_explore_zoopermart,
                R.drawable.ic_zoopermart_navbar,
                false,
                additionalInfoParamName = "zoopermartURL"))
        }
    }

    /**
     * Finds the flags for pet.businessType in the server's list and stores them in UserUtils, so
     * later calls use the cache, then posts the category. A null response or no matching type
     * leaves categoryLiveData unchanged; a failure is only logged and leaves it unchanged too.
     */
    private fun loadCategoriesInternal(pet: Pet) {
        MyPetsRepository.getBusinessTypeFlags(getApplication<Application>(), {
            it?.data?.let { types ->
                val category = types.find { it.type == pet.businessType }
                if (category != null) {
                    UserUtils.setCanPostToNeedsLove(getApplication<Application>(), category.canPostToNeedsLove)
                    UserUtils.setCanPostToZoopermart(getApplication<Application>(), category.canPostToZoopermart)
                    setCategories(category.canPostToNeedsLove, category.canPostToZoopermart)
                }
            }
        }, {
            Timber.e(it)
        })
    }

    enum class PostingState {
        Init, Posting, Done, Error
    }
}
